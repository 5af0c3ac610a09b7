package com.zalvotra.modealcards.util;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.reflect.TypeToken;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.rules.BankRules;
import com.zalvotra.modealcards.util.rules.DealBreakerRules;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.ForcedDealRules;
import com.zalvotra.modealcards.util.rules.HandRules;
import com.zalvotra.modealcards.util.rules.PaymentRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.rules.SlyDealRules;
import com.zalvotra.modealcards.util.service.ActionOptionService;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the screen's views and buttons along with the resume, screenshot and share helpers.
 */
public class GameMethod {
	
	private static Logger log = LoggerFactory.getLogger(GameMethod.class);
	
	private TextView tvPlayerName, tvNoPlay, tvNoWin, tvLastPlayed;
	private TextView tvWaitingInternet,tvWaitingBluetooth; 

	private CircleButton invite,play,discoverable;
	
	/**
	 * These are the internet-play button IDs. The getter returns this array itself, so changes
	 * made by a caller are seen here.
	 */
	private int[] INTERNET_CLICKABLES = {
            R.id.button_accept_popup_invitation, R.id.button_invite_players, R.id.button_see_invitations, R.id.button_sign_in,
            R.id.button_sign_out,R.id.button_iback,R.id.button_iback2
    };
	
	 private ListView mInternetPlayerListView;
	 private ArrayAdapter<String> mInternetPlayerListArrayAdapter;
	 private ShowcaseView showcaseView;
	 
	 private AppCompatActivity activity;
	 private Context context;
	 private ActionBar actionBar;

	
	/**
	 * Restores a saved game from the file named by the resume key, or starts the timer when there
	 * is none. Every exception is logged and swallowed, so callers never see a failure.
	 */
	public void startOrResumeGame() {

		try {
			
			String newSaveKey = SaveSharedPreference.getPrefNewSaveKey(context);
			if (newSaveKey != null) {
				
				String saveKey = SaveSharedPreference.getPrefResumeSaveKey(context);
				if (saveKey != null) {
					
					SaveRecordBean saveRecordBean = SaveRecordService.findSaveRecordByKey(saveKey);
					if(saveRecordBean != null){
						
						// The application context's monitor is held for the whole restore, so two
						// resume passes, or other code locking the same object, cannot interleave
						// their inserts.
						synchronized (activity.getApplicationContext()) {
							try {
								
								// The key is later read as str[1] and str[2] in the resume toast,
								// so it needs at least three "_"-separated parts. For example,
								// "x_a_b" shows "a b". A shorter key throws
								// ArrayIndexOutOfBoundsException, which the inner catch does not
								// handle.
								String[] str = saveKey.split("_");
		
								String resumeContent = Constant.gameMethod.readFromFile(saveKey);
								if(resumeContent != null){
									
									log.info("Resume "+resumeContent);
									
									// This is set before any restore and cleared only after the
									// loop completes; a JSONException or any other exception
									// leaves it true.
									Constant.isWaiting = true;
									
									Type listType;
									JSONArray array = new JSONArray(resumeContent);
									
									// Each entry may hold any of the keys "1" to "5", checked in
									// that order. Key "5" remaps the addresses of action options
									// and pending sequences, so keys "3" and "4" must be restored
									// in the same entry or an earlier one for their rows to be
									// remapped.
									for (int i = 0; i < array.length(); i++) {
										
										JSONObject jsonObject = array.getJSONObject(i);
										
										if(jsonObject.has(String.valueOf(1))){
											
											log.info("<<*** resume Constant.RESTORE_SAVE_CARDS ***>> " + jsonObject.getString(String.valueOf(1)));
											
											listType = new TypeToken<List<PlayerCardBean>>() {
											}.getType();
											List<PlayerCardBean> pcb = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(1)), listType);
											
											if(pcb != null && pcb.size() > 0){
												
												PlayerCardService.insertPlayerCard(pcb);
												
												// Decks, hands, money and properties are rebuilt
												// only after the cards are inserted. Position 1
												// resumes its money cards; every other position has
												// its money recalculated.
												DeckRules deckRules = new DeckRules(activity);
												deckRules.resumeDeck1();
												deckRules.resumeDeck2();
												
												BankRules bankRules = new BankRules(activity); 
												
												HandRules handRules = new HandRules(activity);
												
												PropertyRules propertyRules = new PropertyRules(activity);
												
												List<Player> activePlayers = PlayerService.findAllActivePlayers();
												for (Player player : activePlayers) {
													
													handRules.resumeHandLayout(player.getIndexPosition());
													
													if(player.getIndexPosition() == 1) {
														bankRules.resumePlayer1MoneyCard();
													} else {
														bankRules.calculateOtherPositionMoney(player.getIndexPosition());
													}
													
													propertyRules.resetProperty(player.getIndexPosition(), propertyRules.fillPropMap(player.getIndexPosition()));
												}
												
											}
											
										}
										
										if(jsonObject.has(String.valueOf(2))){
											
											log.info("<<*** resume Constant.RESTORE_SAVE_SEQUENCES ***>> " + jsonObject.getString(String.valueOf(2)));
											
											listType = new TypeToken<List<SequenceCodeBean>>() {
											}.getType();
											List<SequenceCodeBean> scb = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(2)), listType);
											
											if(scb != null && scb.size() > 0) {
												
												SequenceCodeService.insertSequences(scb);
												
											}
											
										}
										
										if(jsonObject.has(String.valueOf(3))){
											
											log.info("<<*** resume RESTORE_SAVE_PENDING_SEQUENCES ***>> " + jsonObject.getString(String.valueOf(3)));
											
											listType = new TypeToken<List<PendingSequenceCodeBean>>() {
											}.getType();
											List<PendingSequenceCodeBean> pscb = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(3)), listType);
											
											if(pscb != null && pscb.size() > 0) {
												
												for (PendingSequenceCodeBean psc : pscb) {
													// Each pending sequence is inserted as a clone, not
													// as the deserialized instance.
													PendingSequenceCodeService.insertPendingSequence((PendingSequenceCodeBean) psc.clone());
												}
												
											}
											
										}
										
										if(jsonObject.has(String.valueOf(4))){
											
											log.info("<<*** resume RESTORE_SAVE_ACTION_OPTION ***>> " + jsonObject.getString(String.valueOf(4)));
											
											listType = new TypeToken<List<ActionOptionBean>>() {}.getType();
											List<ActionOptionBean> actionOptionBeanList = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(4)), listType);
											
											if(actionOptionBeanList != null && actionOptionBeanList.size() > 0) {
												
												ActionOptionService.insertActionOptions(actionOptionBeanList);
												
											}
											
										}
										
										if(jsonObject.has(String.valueOf(5))){
											
											log.info("<<*** resume RESTORE_SAVE_PLAYER ***>> " + jsonObject.getString(String.valueOf(5)));
											
											listType = new TypeToken<List<Player>>() {}.getType();
											List<Player> playerList = Constant.monopolyTableScreen.getGson().fromJson(jsonObject.getString(String.valueOf(5)), listType);
											
											if(playerList != null && playerList.size() > 0) {
												
												// The current active players are read once, before
												// remapping. The resume address map is replaced by a
												// fresh empty one, so entries from an earlier resume
												// do not carry over.
												List<Player> newPlayerList = PlayerService.findAllActivePlayers();
												
												Constant.monopolyTableScreen.setResumePlayerAddress(new ConcurrentHashMap<String, String>());
												
												for (Player pl : playerList) {
													
													for (Player npl : newPlayerList) {
														
														// Saved and current players are paired by point
														// view. A saved player with no matching active
														// player gets no address mapping, and its action
														// options and pending sequences keep the old
														// address.
														if (pl.getPlayerPointView() == npl.getPlayerPointView()) {
															
															Constant.monopolyTableScreen.addResumePlayerAddress(pl.get_address(), npl.get_address());
															
															List<ActionOptionBean> actionOptionBean = ActionOptionService.findActionOptionValue(pl.get_address());
															if(actionOptionBean != null) {
																
																for (ActionOptionBean actionOption : actionOptionBean) {
																	
																	log.info("before update turn old "+pl.get_address()+" new "+npl.get_address());
																	
																	// The option's value is rewritten from the old
																	// address to the new one and stored again as a
																	// clone.
																	actionOption.setActionValue(npl.get_address());
																	Constant.gameMethod.setActionOption(actionOption.clone());
																	
																}
																
															}
															
															List<PendingSequenceCodeBean> pendingSequenceCodeBean = PendingSequenceCodeService.findPendingSequence(pl.get_address());
															if(pendingSequenceCodeBean !=null ) {
																for (PendingSequenceCodeBean pendingSequence : pendingSequenceCodeBean) {
																	// The delete runs before setPlayerAddress, while the
																	// bean still carries the old address; the same bean
																	// is then reinserted under the new one.
																	PendingSequenceCodeService.deleteSequence(pendingSequence);
																	pendingSequence.setPlayerAddress(npl.get_address());
																	PendingSequenceCodeService.insertPendingSequence(pendingSequence);
																}
																
															}
															
														}
														
													}
													
												}
												
												// This is reached only from an entry whose key "5"
												// holds a non-empty player list. Without one, no
												// turn, dialog or payment state is resumed, though
												// cards and sequences may already be restored.
												resumePlayerTurn();
												
												if(Constant.monopolyTableScreen.isYourTurn()) {
													
													Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getAlertDialog());
													
													// The checks below form a chain: the first one that
													// finds pending state returns true and the rest are
													// skipped, so their order decides which prompt wins.
													boolean isResume = false;
													
													// A stored option 175 takes precedence over every
													// other resume check and opens the wildcard
													// confirmation, with PROCEED_WILDCARD reset to 0
													// first.
													if(Constant.gameMethod.getActionOption(175) != null) {
														
														isResume = true;
														Constant.PROCEED_WILDCARD = 0;
														
														CustomAlertDialog customAlertDialog = new CustomAlertDialog();
														customAlertDialog.showDialog(activity,"Choose Wildcard Property","Are you sure want to choose this colour property?",10,null);
														customAlertDialog.dialog.setCancelable(false);
														customAlertDialog.yesButton.setText(context.getResources().getString(R.string.yes));
														customAlertDialog.noButton.setText(context.getResources().getString(R.string.no));
														customAlertDialog.noButton.setVisibility(View.VISIBLE);
														
													}
													
													if(!isResume) {
														isResume = resumeMultiHouseOrHotel();
													}
													
													if(!isResume) {
														isResume = resumecallSelectionForRent();
													}
													
													if(!isResume) {
														isResume = resumeSelectionForDebt();
													}
													
													if(!isResume) {
														
														isResume = new SlyDealRules(activity).resumeSelectionForSlyDeal();
														
													}
													
													if(!isResume) {
														
														isResume = new ForcedDealRules(activity).resumeSelectionForForceDeal();
														
													}
													
													if(!isResume) {
														
														isResume = new DealBreakerRules(activity).resumeSelectionForDealBreaker();
														
													}
													
													if(!isResume) {
														
														Object waitingPaymentObj = Constant.gameMethod.getActionOption(106);
														
														// Option 106 must hold an int[] of point views. Each
														// one must resolve to an active player, since its
														// index position and name are read without a null
														// check. The timer is then cancelled.
														if(waitingPaymentObj != null && ((int[])waitingPaymentObj).length > 0) {
															
															int[] paymentWaitingPoints = (int[])waitingPaymentObj;
															for (int pointView : paymentWaitingPoints) {
																
																Player waitingPlayer = PlayerService.findActivePlayerByPointView(pointView);
																Constant.gameMethod.setBtnSign(waitingPlayer.getIndexPosition(),false,"Waiting payment from "+waitingPlayer.get_name());
																
															}
															Constant.gameMethod.cancelTimer();
															
														} else {
															
															ActionOptionBean playerTurnCheck = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
															// Hand cards are checked only when option 100 exists
															// with an action key below 1, and only for the local
															// player.
															if(playerTurnCheck != null && playerTurnCheck.getActionKey() < 1) {
																
																Player player = Constant.gameMethod.getLocalPlayer();
																if(player != null) {
																	HandRules handRules = new HandRules(activity);
																	handRules.checkHandCards(Constant.gameMethod.checkEndAction(),player.getIndexPosition(),false);
																}
																
															}
															
														}
														
													}
													
												} else {
													
													if(Constant.gameMethod.getActionOption(175) != null) {
														
														Constant.PROCEED_WILDCARD = 0;
														
														CustomAlertDialog customAlertDialog = new CustomAlertDialog();
														customAlertDialog.showDialog(activity,"Choose Wildcard Property","Are you sure want to choose this colour property?",10,null);
														customAlertDialog.dialog.setCancelable(false);
														customAlertDialog.yesButton.setText(context.getResources().getString(R.string.yes));
														customAlertDialog.noButton.setText(context.getResources().getString(R.string.no));
														customAlertDialog.noButton.setVisibility(View.VISIBLE);
														
													} else {
														
														// When it is not this player's turn, all four
														// resumes run in sequence; none of them stops the
														// others.
														new ForcedDealRules(activity).resumeForcedDeal();
														new SlyDealRules(activity).resumeSlyDeal();
														new DealBreakerRules(activity).resumeDealBreaker();
														new PaymentRules(activity).resumePayment();

													}
													
												}
												
												Constant.gameMethod.customToast(null, null, null, "Resume last game on "+str[1]+" "+str[2], true);
												
											} 

										}

									}
									
									// On success only the unzipped copy is removed; the save
									// record and its zip are kept, unlike the failure paths below,
									// which remove all three.
									Constant.isWaiting = false;
									Constant.gameMethod.deleteSaveRecordUnZip(saveKey);
									
								} else {
									
									// The content could not be read, so the record, the zip and
									// the unzipped copy are all removed before leaving the room.
									SaveRecordService.deleteSaveRecord(saveKey);
									Constant.gameMethod.deleteSaveRecordZip(saveKey);
									Constant.gameMethod.deleteSaveRecordUnZip(saveKey);
									
									Constant.gameMethod.customToast(null, null, null, "Failed to resume game! Start new game!", true);
									Constant.gameMethod.leaveRoom();
									
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					} else {
						
						// With no record for the resume key, the cleanup matches the
						// unreadable-file path, but this path calls exit() instead of leaveRoom().
						SaveRecordService.deleteSaveRecord(saveKey);
						Constant.gameMethod.deleteSaveRecordZip(saveKey);
						Constant.gameMethod.deleteSaveRecordUnZip(saveKey);
						
						Constant.gameMethod.customToast(null, null, null, "Failed to resume game! Start new game!", true);
						Constant.gameMethod.exit();
						
					}
					
				} else {
					
					log.info("startTimer 1");
					// With no resume key there is nothing to restore, so the timer starts a fresh
					// game.
					Constant.monopolyTableScreen.startTimer(1, true);
					
				}
				
			}else {
				
				log.error("Failed to start game newSaveKey is null");
				Constant.gameMethod.customToast(null, null, null, "Failed to start game newSaveKey is null", true);
				
			}

		} catch (Exception e) {
			log.error("Exception",e.getMessage());
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Shares the PNG written by takeScreenshot under the same name; pass the filename without
	 * ".png". If no app can handle the chooser, a short toast is shown instead.
	 */
	void shareImage (String filename) {
		
		log.info("shareImage "+filename +".png");
		
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.example.cardsdeal/files/");
		
        File rawFile = new File(dir, filename+".png");
        
        log.info("shareImage rawFile "+rawFile.getAbsolutePath());
        
        Uri uri = Uri.fromFile(rawFile);        
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Monopoly Cards Deal");
        intent.putExtra(Intent.EXTRA_TEXT, "Sharing Monopoly Cards Deal Achievement");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	
        	activity.startActivity(Intent.createChooser(intent, "Share File"));
        } catch (ActivityNotFoundException e) {
			
        	Toast.makeText(context, "No App Available", Toast.LENGTH_SHORT).show();
        }

	}
	
	/**
	 * Draws the view at its current size into an ARGB_8888 bitmap and writes it as PNG,
	 * overwriting any file of the same name. A view with zero width or height makes createBitmap
	 * throw; that and out-of-memory errors are caught below, and nothing is written.
	 */
	void takeScreenshot(View viewer, String filename) {

		try{
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.example.cardsdeal/files/");
			// The directory is created on first use; shareImage reads from the same path.
			if(!dir.exists()){
	    		dir.mkdirs();
	    	}
	    	
	        File imageFile = new File(dir,filename+".png");
	        
	        log.info("takeScreenshot fileName "+filename+" width "+viewer.getWidth() + " height "+viewer.getHeight());
	        
	        Bitmap mBitmap = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(mBitmap);
	        viewer.draw(canvas);
	    	
	    	FileOutputStream outputStream = new FileOutputStream(imageFile);
	    	// PNG is lossless, so Bitmap.compress ignores this quality value.
	    	int quality = 100;
	    	mBitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
	    	outputStream.flush();
	    	outputStream.close();

	    }catch(Throwable e){
	    	
	        // Several error may come out with file handling or OOM
	        e.printStackTrace();
	    }

	}
	public CircleButton getInvite() {
		return invite;
	}

	public void setInvite(CircleButton invite) {
		this.invite = invite;
	}

	public CircleButton getPlay() {
		return play;
	}

	public void setPlay(CircleButton play) {
		this.play = play;
	}

	public CircleButton getDiscoverable() {
		return discoverable;
	}

	public void setDiscoverable(CircleButton discoverable) {
		this.discoverable = discoverable;
	}

	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
	}
	public ListView getmInternetPlayerListView() {
		return mInternetPlayerListView;
	}

	public void setmInternetPlayerListView(ListView mInternetPlayerListView) {
		this.mInternetPlayerListView = mInternetPlayerListView;
	}

	public ArrayAdapter<String> getmInternetPlayerListArrayAdapter() {
		return mInternetPlayerListArrayAdapter;
	}

	public void setmInternetPlayerListArrayAdapter(
			ArrayAdapter<String> mInternetPlayerListArrayAdapter) {
		this.mInternetPlayerListArrayAdapter = mInternetPlayerListArrayAdapter;
	}
	
	/**
	 * The adapter must be set through its setter first, or add and clear throw
	 * NullPointerException.
	 */
	private void addmInternetPlayerListArrayAdapter(String str) {
		this.mInternetPlayerListArrayAdapter.add(str);
	}
	
	private void clearmInternetPlayerListArrayAdapter() {
		this.mInternetPlayerListArrayAdapter.clear();
	}

	public ShowcaseView getShowcaseView() {
		return showcaseView;
	}

	public void setShowcaseView(ShowcaseView showcaseView) {
		this.showcaseView = showcaseView;
	}

	public int[] getINTERNET_CLICKABLES() {
		return INTERNET_CLICKABLES;
	}

	public AppCompatActivity getActivity() {
		return activity;
	}

	public TextView getTvPlayerName() {
		return tvPlayerName;
	}

	public void setTvPlayerName(TextView tvPlayerName) {
		this.tvPlayerName = tvPlayerName;
	}

	public TextView getTvNoPlay() {
		return tvNoPlay;
	}

	public void setTvNoPlay(TextView tvNoPlay) {
		this.tvNoPlay = tvNoPlay;
	}

	public TextView getTvNoWin() {
		return tvNoWin;
	}

	public void setTvNoWin(TextView tvNoWin) {
		this.tvNoWin = tvNoWin;
	}

	public TextView getTvLastPlayed() {
		return tvLastPlayed;
	}

	public void setTvLastPlayed(TextView tvLastPlayed) {
		this.tvLastPlayed = tvLastPlayed;
	}

	private TextView getTvWaitingInternet() {
		return tvWaitingInternet;
	}

	private void setTvWaitingInternet(TextView tvWaitingInternet) {
		this.tvWaitingInternet = tvWaitingInternet;
	}

	private TextView getTvWaitingBluetooth() {
		return tvWaitingBluetooth;
	}

	private void setTvWaitingBluetooth(TextView tvWaitingBluetooth) {
		this.tvWaitingBluetooth = tvWaitingBluetooth;
	}
}
