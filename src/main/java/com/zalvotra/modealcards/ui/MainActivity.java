/*
 * Runs the app's start screen. When no game is in progress, onCreate seeds lookup data from
 * string-array resources, prunes week-old save records, builds the shared helpers kept in static
 * Constant fields, and binds the menu, Bluetooth-lobby and internet-lobby buttons. The Play Games
 * client built there connects in onStart and reports back through onConnected,
 * onConnectionSuspended and onConnectionFailed. onActivityResult receives the result of every
 * launched screen and continues Bluetooth enabling, device picking, sign-in, room creation,
 * invitation acceptance and the waiting room. Other classes read the same Constant mode flags,
 * room and helpers, so the order in which these handlers set them matters.
 */
package com.zalvotra.modealcards.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.michael.easydialog.EasyDialog;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bluetooth.BluetoothChatService;
import com.zalvotra.modealcards.comm.bluetooth.DeviceListActivity;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.CustomAlertDialog;
import com.zalvotra.modealcards.util.GameLayout;
import com.zalvotra.modealcards.util.GameMethod;
import com.zalvotra.modealcards.util.SaveNameDialog;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.CardFileNameBean;
import com.zalvotra.modealcards.util.bean.CardTypeBean;
import com.zalvotra.modealcards.util.bean.PlayerInfoBean;
import com.zalvotra.modealcards.util.bean.RentLinkBean;
import com.zalvotra.modealcards.util.bean.RentPropertySetBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.dao.DaoDatabase;
import com.zalvotra.modealcards.util.listener.InternetOnInvitationReceivedListener;
import com.zalvotra.modealcards.util.listener.InternetRealTimeMessageReceivedListener;
import com.zalvotra.modealcards.util.listener.InternetRoomStatusUpdateListener;
import com.zalvotra.modealcards.util.listener.InternetRoomUpdateListener;
import com.zalvotra.modealcards.util.receiver.InternetConnectorReceiver;
import com.zalvotra.modealcards.util.service.CardFileNameService;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.CardTypeService;
import com.zalvotra.modealcards.util.service.PlayerInfoService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.RentColorService;
import com.zalvotra.modealcards.util.service.RentPropertySetService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SavedNameService;
import com.zalvotra.modealcards.util.service.WildcardRentTypeService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both GoogleApiClient callback interfaces because the client built in onCreate
 * registers this instance for connections and failures, and that client then calls back into the
 * methods further down.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{ 
	/**
	 * Assigned only in the onCreate branch that runs when Constant.mPlaying is false, so it stays
	 * null otherwise. onDestroy treats a non-null value as proof that the connectivity receiver
	 * was registered, and the click listeners use it both as their context and as the source of
	 * their lock.
	 */
	private AppCompatActivity activity;
	
	/**
	 * Set in the same onCreate branch as activity. It is used for toasts, the
	 * first-Bluetooth-visit preference and the leaderboard id string.
	 */
	private Context context;
	/**
	 * Holds white, anti-aliased text at the small material text size. It is built once in onCreate
	 * and given to every tutorial ShowcaseView as its content paint.
	 */
	private TextPaint paint;
	/**
	 * Pending-invite flag. The invite button raises it only when Bluetooth is off, and the
	 * enable-Bluetooth result clears it on both success and refusal.
	 */
	private boolean bInvite;
	/**
	 * Title and message are stored here before showDialog is called, because onCreateDialog
	 * receives only an id and reads its text from these fields. Android builds a managed dialog on
	 * the first showDialog call for an id, so that dialog keeps the text present at that moment.
	 */
	private String dialogTitle;
	private String dialogMessage;
	
	
    /**
     * A single slf4j logger, shared by every instance and by the anonymous listeners below.
     */
    private static Logger log = LoggerFactory.getLogger(MainActivity.class);
    //internet
    // Are we currently resolving a connection failure?
    private boolean mResolvingConnectionFailure = false;
    // Has the user clicked the sign-in button?
    private boolean mSignInClicked = false;
    // Automatically start the sign-in flow when the Activity starts
    private boolean mAutoStartSignInFlow = true;
    
    /**
     * Step index of the Bluetooth tutorial tour. Each click on the tour advances it, and the demo
     * menu item resets it to zero before building a new tour.
     */
    private int counter=0;
    private BroadcastReceiver internetReciever;
    /**
     * Each activity instance gets its own receiver object, which onCreate registers when no game is
     * in progress, and onDestroy then unregisters.
     */
    public MainActivity(){
    	 internetReciever = new InternetConnectorReceiver();
    }

    /**
     * Opens the database through DaoDatabase, calling create before setup. onCreate calls this
     * before startInsert, which immediately queries the service classes. Both methods hold the
     * lock on this activity instance.
     */
    private void setupDatabase(){
    	synchronized (this) {
    		
    		DaoDatabase.createDatabase(this);
			DaoDatabase.setupDatabase(this);
			
		}
    }
    
    /**
     * Tears down shared state. If Constant.mRoom holds a Play Games room, a toast is shown and the
     * room is left using a fresh room listener. After that, resetAll(true) clears game state and
     * the waiting-room flag is reset. super.onDestroy runs before the receiver is unregistered.
     */
    @Override	
    public void onDestroy() {
    	log.info("*** onDestroy ***" + Constant.mPlaying);
    	if (Constant.mRoom != null){
	    	Constant.gameMethod.customToast(null, null, null,"onLeftRoom", false);
	    	Games.RealTimeMultiplayer.leave(Constant.mGoogleApiClient, new InternetRoomUpdateListener(), Constant.mRoom.getRoomId());
	    }
    	// True is passed only here. Every other resetAll call in this activity passes false.
    	Constant.gameMethod.resetAll(true);
    	Constant.bWaitRoomDismissedFromCode = false;
    	super.onDestroy();  
    	// Unregistering a receiver that was never registered throws IllegalArgumentException. The
    	// call is therefore tied to activity being non-null, which shows that onCreate took the
    	// registering branch.
    	if (activity != null)
    		unregisterReceiver(internetReciever);
    }  

    @Override
    public void onPause(){
    	super.onPause();
    }
    
    @SuppressLint("PrivateResource")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the many findViewById calls below, or each of them would
        // return null.
        super.setContentView(R.layout.activity_main);
        
        // StrictMode thread policies exist from API 9, hence the version check. permitAll lets
        // disk and network work, such as the database seeding below, run on the main thread
        // without StrictMode penalties.
        if (Build.VERSION.SDK_INT > 8) 
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            .permitAll().build();
            StrictMode.setThreadPolicy(policy);    
        }
        
        log.info("*** onCreate ***");
        log.info("Constant.mPlaying "+Constant.mPlaying);
        // If a game is already marked as playing, the whole setup is skipped. The helpers in
        // Constant keep their earlier objects, and context, activity and paint stay null in this
        // instance.
        if (!Constant.mPlaying) {
            context = this;
            activity = this;

    		 // Database setup must come first, because startInsert immediately asks each service
    		 // whether its data is already present.
    		 setupDatabase();
    		 startInsert();
    		 
    		 // Stored statically so that other classes can vibrate without holding this activity.
    		 Constant.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    		 
            // Passing null clears both stored properties, so no value from an earlier launch
            // carries over.
            SaveSharedPreference.setMultiProperty(activity.getApplicationContext(), null);
            SaveSharedPreference.setWildPropProperty(activity.getApplicationContext(), null);

            // Each helper is built with this activity and stored in Constant. monopolyTableScreen
            // must exist before it receives the window's content view as its root a few lines
            // below.
            Constant.monopolyTableScreen = new MonopolyTableScreen(activity);
            
            Constant.bluetoothChatService = new BluetoothChatService(activity);
            Constant.gameMethod = new GameMethod(activity);
            Constant.gameLayout = new GameLayout(activity);

            Constant.monopolyTableScreen.setRootView(getWindow().getDecorView().findViewById(android.R.id.content));
       
            Constant.gameMethod.deleteScreenShotFile();
            
            Constant.gameMethod.setActionBar(getSupportActionBar());
            Constant.mPlaying=false;
            
            log.info("registerReceiver");
            // The receiver is notified of connectivity changes from this point until onDestroy
            // unregisters it.
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(internetReciever,intentFilter);
            log.info("registerReceiver end");
            Constant.gameMethod.deleteAllActionOption();
            // Delete save records older than 7 days
            List<SaveRecordBean> listSaveRecord = SaveRecordService.findSaveRecords();
            Calendar cal = Calendar.getInstance();
        	Date currentLocalTime = cal.getTime();
        	
            // One Calendar is reused for every record. setTime overwrites its previous value
            // before the seven days are added, so nothing carries over between records.
            Calendar c = Calendar.getInstance(); 
            for (SaveRecordBean s : listSaveRecord){
            	// Each save key is expected to have at least three parts separated by underscores.
            	// Parts 1 and 2 are rejoined with an underscore and parsed with
            	// Constant.dateformat2: for a key split into [p0, p1, p2], the parsed text is
            	// p1_p2. Only ParseException is caught around the parse.
            	String str[] = s.getSaveKey().split("_");
            	String date = str[1]+"_"+str[2];
            	
	            try {
					// Expiry is the save date plus seven days, and the record and its zip are
					// removed once expiry falls before now. Example: a record saved on the 1st
					// expires on the 8th, so it is deleted if the app starts on the 9th but kept
					// on the 5th. If the text does not parse, a stack trace is printed and the
					// record is kept.
					Date d = Constant.dateformat2.parse(date);
					c.setTime(d); 
		            c.add(Calendar.DATE, 7);
		            
		            if(c.getTime().compareTo(currentLocalTime) < 0) {
		            	SaveRecordService.deleteSaveRecord(s.getSaveKey());
		            	Constant.gameMethod.deleteSaveRecordZip(s.getSaveKey());
		            }
				} catch (ParseException e) {
					e.printStackTrace();
				}
            }
            
            paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(getResources().getDimension(R.dimen.abc_text_size_small_material));
            paint.setColor(getResources().getColor(R.color.white));
            //Create the Google Api Client with access to the Play Games services
            Constant.mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
            .build();
            
            // Gives the internet player list its adapter and attaches that adapter to the
            // client_player_list view, so text added through gameMethod appears in that list.
            Constant.gameMethod.setmInternetPlayerListArrayAdapter(new ArrayAdapter<String>(this,R.layout.player_list));
            Constant.gameMethod.setmInternetPlayerListView((ListView) findViewById(R.id.client_player_list));
            Constant.gameMethod.getmInternetPlayerListView().setAdapter(Constant.gameMethod.getmInternetPlayerListArrayAdapter());

            // Every id returned by getINTERNET_CLICKABLES shares internetOnClickListener, which
            // branches on the clicked view's id. Each id in that list must exist in this layout,
            // or findViewById returns null.
            for (int id : Constant.gameMethod.getINTERNET_CLICKABLES()) {
                findViewById(id).setOnClickListener(internetOnClickListener);
            }
            
            // getDefaultAdapter returns null on hardware without Bluetooth. In that case setup
            // only shows a warning toast and carries on; the later Bluetooth code checks the
            // adapter for null.
            Constant.bluetoothChatService.setmLocalBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());

            if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            }	
            
            //Main Menu
            CircleButton bluetooth = (CircleButton) findViewById(R.id.bluetooth);
            // The three main-menu buttons share menuOnClickListener, which chooses Bluetooth,
            // internet or how-to-play by view id.
            bluetooth.setOnClickListener(menuOnClickListener);
          
            CircleButton internet = (CircleButton) findViewById(R.id.internet);
            internet.setOnClickListener(menuOnClickListener);

            FloatingActionButton howToPlay = (FloatingActionButton) findViewById(R.id.btn_how_to_play);
            howToPlay.setOnClickListener(menuOnClickListener);
            
            //Default as host to invite other player
            Constant.bluetoothChatService.setHost(true);
            Constant.bluetoothChatService.setMyIndex(0);
            // Deletes every player row kept by PlayerService, so each fresh setup starts with an
            // empty lobby.
            PlayerService.deleteAllPlayer();
            
            // The lobby buttons are kept in gameMethod so that the tutorial tour and the opacity
            // resets can reach them later. All three share bluetoothMenuOnClickListener.
            Constant.gameMethod.setInvite((CircleButton) findViewById(R.id.button_invite));
            Constant.gameMethod.getInvite().setOnClickListener(bluetoothMenuOnClickListener);
            Constant.gameMethod.setPlay((CircleButton) findViewById(R.id.button_play));
            Constant.gameMethod.getPlay().setOnClickListener(bluetoothMenuOnClickListener);
            Constant.gameMethod.setDiscoverable((CircleButton) findViewById(R.id.button_discoverable));
            Constant.gameMethod.getDiscoverable().setOnClickListener(bluetoothMenuOnClickListener);
            
            // This back button reuses the Bluetooth lobby listener, whose button_bback case resets
            // state and returns to the main menu.
            FloatingActionButton bBackToMenu = (FloatingActionButton) findViewById(R.id.button_bback);
            bBackToMenu.setOnClickListener(bluetoothMenuOnClickListener);
            
            FloatingActionButton hBackToMenu = (FloatingActionButton) findViewById(R.id.btn_back);
            // Going back from the how-to-play screen only switches visibility back to the play-via
            // layout; no game state is reset. CircleButton.VISIBLE and GONE are the inherited View
            // constants.
            hBackToMenu.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View v) {
	            	log.info("howToPlay pressed");

	            	findViewById(R.id.playVia_layout).setVisibility(CircleButton.VISIBLE);
	                findViewById(R.id.screen_how_to_play).setVisibility(CircleButton.GONE);
            	}
            });
            // The resetAll(false) followed by mainScreen pair is the same one the back buttons and
            // menu choices use to return to the start screen.
            Constant.gameMethod.resetAll(false);
            Constant.gameMethod.mainScreen();
        }
    }
    
	/**
	 * Runs on every start, including when onCreate skipped setup, so it relies on
	 * Constant.gameMethod and Constant.mGoogleApiClient already existing. connect is asynchronous,
	 * and its outcome arrives in onConnected or onConnectionFailed.
	 */
	@Override
    protected void onStart() {
        log.info("*** onStart ***");
        super.onStart();
        Constant.gameMethod.keepScreenOn();
        if(Constant.mGoogleApiClient!=null && Constant.mGoogleApiClient.isConnected()){
            log.warn("GameHelper: client was already connected on onStart()");
        } 
        else {
            log.debug("Connecting client.");
            Constant.mGoogleApiClient.connect();
        }
        
        // In Bluetooth mode the session is prepared here. A disabled adapter triggers the enable
        // request, and its result (code 2) calls setupBluetooth. An enabled adapter without a
        // session gets one immediately.
        if(Constant.isBluetooth){
        	// If BT is not on, request that it be enabled.
            // setupBluetooth() will then be called during onActivityResult
        	if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() != null
        			&& !Constant.bluetoothChatService.getmLocalBluetoothAdapter().isEnabled()) {
			    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    startActivityForResult(enableIntent, 2);
			// Otherwise, setup the session
			} else if (Constant.bluetoothChatService.getmChatService() == null) {
			    setupBluetooth();
			}
        }
        
        log.info("Constant.isBluetooth "+Constant.isBluetooth);
        // If a tutorial tour is still on screen when the activity starts again, it is dismissed.
        // The targeted views return to full opacity for the current mode, and the reference is
        // dropped so the demo menu item will build a fresh tour.
        if (Constant.gameMethod.getShowcaseView() != null)
        	if (Constant.gameMethod.getShowcaseView().isShowing()){
	        	log.info("showcaseView.isShowing() "+Constant.gameMethod.getShowcaseView().isShowing());
	        	Constant.gameMethod.getShowcaseView().hide();
	        	if (Constant.isInternet)
	        		Constant.setAlpha(1f, Constant.gameMethod.getTvPlayerName());
	        	else if (Constant.isBluetooth)
	        		Constant.setAlpha(1f,Constant.gameMethod.getInvite(),Constant.gameMethod.getPlay(),
		        		Constant.gameMethod.getDiscoverable(),Constant.gameMethod.getTvPlayerName());
	        	Constant.gameMethod.getShowcaseView().destroyDrawingCache();
	        	Constant.gameMethod.setShowcaseView(null);
        	}
	}


    @Override
    public synchronized void onResume() {
        super.onResume();
        log.debug( "**** onResume");
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (Constant.bluetoothChatService.getmChatService() != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (Constant.bluetoothChatService.getmChatService().getState() == Constant.bluetoothChatService.getSTATE_NONE()) {
              // Start the Bluetooth chat services
              Constant.bluetoothChatService.getmChatService().start();
            }
        }
            
    }

    /**
     * stopKeepingScreenOn pairs with keepScreenOn in onStart, so the screen may turn off while the
     * activity is not visible.
     */
    @Override
    public void onStop() {
        log.debug( "**** got onStop");
        Constant.gameMethod.stopKeepingScreenOn();

      super.onStop();
    }

    /**
     * Asks the system to make the device discoverable for 300 seconds, but only if it is not
     * already connectable and discoverable. It uses startActivity, so no result comes back to
     * onActivityResult.
     */
    private void ensureDiscoverable() {
        log.debug( "ensure discoverable");
        if (Constant.bluetoothChatService.getmLocalBluetoothAdapter().getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    } 

    /**
     * Seeds the card table only when findAllCards returns null or nothing, so later launches only
     * query. Each R.array.allCards entry is "key,type,typeCardKey" in integers: for example,
     * "10,2,5" gives key 10, type 2 and typeCardKey 5. The batch is written in one call after the
     * loop, so a malformed entry throws before any card is written.
     */
    private void insertAllCards(){
    	SparseArray<CardBean> list = CardService.findAllCards();
      	if (list==null || list.size()==0){
	    	log.info("insertAllCards");
	        //open file from res
	        ArrayList<CardBean> insertCards = new ArrayList<CardBean>();
	    	
			String allCards[] = getResources().getStringArray(R.array.allCards);
			for (String s : allCards){
			    String k[] = s.split(",");
			    CardBean c = new CardBean();
			    c.setKey(Integer.parseInt(k[0]));
			    c.setType(Integer.parseInt(k[1]));
			    c.setTypeCardKey(Integer.parseInt(k[2]));
			    insertCards.add((CardBean)c.clone());
			    c.clear();
			}
			CardService.insertCard(insertCards);
			insertCards.clear();
      	}
    }

    /**
     * Seeds card types for categories 1 to 5, checking and filling each one separately, so a
     * database missing a single category gets only that one. Categories 1 to 3 (money, action and
     * rent in the log text) read "key,moneyValue,cardName". Categories 4 and 5 insert rentTypeKey
     * or defaultKey as the third field, which moves the name to the fourth.
     */
    private void insertAllCardTypes(){
    	// The same raw list variable is reused for every category and cleared after each check.
    	List list = CardTypeService.findAllCardType(1);
      	if (list==null || list.size()==0){
      		log.info("insertAllCardTypes Money");
      		List<CardTypeBean> l = new ArrayList<CardTypeBean>();
      		String allCards[] = getResources().getStringArray(R.array.moneyCard);
      		for (String s : allCards){
      			String k[] = s.split(",");
      			CardTypeBean c = new CardTypeBean();
      			c.setKey(Integer.parseInt(k[0]));
      			c.setMoneyValue(Integer.parseInt(k[1]));
      			c.setCardName(k[2]);
      			l.add((CardTypeBean)c.clone());
      			c.clear();
      		}
      		CardTypeService.insertCardTypes(l,1);
      		l.clear();
      	}
      	if (list!=null)
      		list.clear();
    	
    	list = CardTypeService.findAllCardType(2);
      	if (list==null || list.size()==0){
      		log.info("insertAllCardTypes Action");
      		List<CardTypeBean> l = new ArrayList<CardTypeBean>();
      		String allCards[] = getResources().getStringArray(R.array.actionCard);
      		for (String s : allCards){
      			String k[] = s.split(",");
      			CardTypeBean c = new CardTypeBean();
      			c.setKey(Integer.parseInt(k[0]));
      			c.setMoneyValue(Integer.parseInt(k[1]));
      			c.setCardName(k[2]);
      			l.add((CardTypeBean)c.clone());
      			c.clear();
      		}
      		CardTypeService.insertCardTypes(l,2);
      		l.clear();
      	}
      	if (list!=null)
      		list.clear();

    	list = CardTypeService.findAllCardType(3);
      	if (list==null || list.size()==0){
      		log.info("insertAllCardTypes Rent");
      		List<CardTypeBean> l = new ArrayList<CardTypeBean>();
      		String allCards[] = getResources().getStringArray(R.array.rentCard);
      		for (String s : allCards){
      			String k[] = s.split(",");
      			CardTypeBean c = new CardTypeBean();
      			c.setKey(Integer.parseInt(k[0]));
      			c.setMoneyValue(Integer.parseInt(k[1]));
      			c.setCardName(k[2]);
      			l.add((CardTypeBean)c.clone());
      			c.clear();
      		}
      		CardTypeService.insertCardTypes(l,3);
      		l.clear();
      	}
      	if (list!=null)
      		list.clear();

    	// Property entries have four fields, "key,moneyValue,rentTypeKey,cardName". For example,
    	// "30,2,4,Name" stores key 30, money value 2, rent type 4 and the name Name.
    	list = CardTypeService.findAllCardType(4);
      	if (list==null || list.size()==0){
      		log.info("insertAllCardTypes Property");
      		List<CardTypeBean> l = new ArrayList<CardTypeBean>();
      		String allCards[] = getResources().getStringArray(R.array.propertyCard);
      		for (String s : allCards){
      			String k[] = s.split(",");
      			CardTypeBean c = new CardTypeBean();
      			c.setKey(Integer.parseInt(k[0]));
      			c.setMoneyValue(Integer.parseInt(k[1]));
      			c.setRentTypeKey(Integer.parseInt(k[2]));
      			c.setCardName(k[3]);
      			l.add((CardTypeBean)c.clone());
      			c.clear();
      		}
      		CardTypeService.insertCardTypes(l,4);
      		l.clear();
      	}
      	if (list!=null)
      		list.clear();

    	// Wildcard entries read "key,moneyValue,defaultKey,cardName". defaultKey takes the slot
    	// that rentTypeKey uses in the property category.
    	list = CardTypeService.findAllCardType(5);
      	if (list==null || list.size()==0){
      		log.info("insertAllCardTypes Prpoerty Wildcard");

      		List<CardTypeBean> l = new ArrayList<CardTypeBean>();
      		String allCards[] = getResources().getStringArray(R.array.propertyWildCard);
      		for (String s : allCards){
      			String k[] = s.split(",");
      			CardTypeBean c = new CardTypeBean();
      			c.setKey(Integer.parseInt(k[0]));
      			c.setMoneyValue(Integer.parseInt(k[1]));
      			c.setDefaultKey(Integer.parseInt(k[2]));
      			c.setCardName(k[3]);
      			l.add((CardTypeBean)c.clone());
      			c.clear();
      		}
      		CardTypeService.insertCardTypes(l,5);
      		l.clear();
      	}
      	if (list!=null)
      		list.clear();
      }

    /**
     * Seeds the rent links only when none exist. Each R.array.rentCardColor entry is
     * "key,propertyKey", so "3,7" links key 3 to property key 7.
     */
    private void insertRentColors(){
    	List<RentLinkBean> list = RentColorService.findAllRentColor();
      	if (list==null || list.size()==0){
	    	log.info("insertRentColors");
	        //open file from res
	        ArrayList<RentLinkBean> insertCards = new ArrayList<RentLinkBean>();
	    	
			String allCards[] = getResources().getStringArray(R.array.rentCardColor);
			for (String s : allCards){
			    String k[] = s.split(",");
			    RentLinkBean r = new RentLinkBean();
			    r.setKey(Integer.parseInt(k[0]));
			    r.setPropertyKey(Integer.parseInt(k[1]));
			    insertCards.add((RentLinkBean)r.clone());
			    r.clear();
			}
			RentColorService.insertRentColors(insertCards);
			insertCards.clear();
      	}
    }
    
	/**
	 * Seeds rent property sets when they are empty. Each entry is
	 * "rentTypeKey,totalPropSet,moneyValue", so "2,3,5" stores rent type 2 with a set total of 3
	 * and a money value of 5.
	 */
	private void insertRentPropertySet(){
    	List<RentPropertySetBean> list = RentPropertySetService.findAllRentPropertySet();
      	if (list==null || list.size()==0){
	    	log.info("insertRentPropertySet");
	        //open file from res
	        ArrayList<RentPropertySetBean> insertCards = new ArrayList<RentPropertySetBean>();
	    	
			String allCards[] = getResources().getStringArray(R.array.rentPropertySet);
			for (String s : allCards){
			    String k[] = s.split(",");
			    RentPropertySetBean r = new RentPropertySetBean();
			    r.setRentTypeKey(Integer.parseInt(k[0]));
			    r.setTotalPropSet(Integer.parseInt(k[1]));
			    r.setMoneyValue(Integer.parseInt(k[2]));
			    insertCards.add((RentPropertySetBean)r.clone());
			    r.clear();
			}
			RentPropertySetService.insertRentPropertySets(insertCards);
			insertCards.clear();
      	}
    }
	
	/**
	 * Uses the same two-field format as the rent links, but reads from R.array.wildCardRentType
	 * and stores through WildcardRentTypeService instead.
	 */
	private void insertRentWildcardType(){
    	List<RentLinkBean> list = WildcardRentTypeService.findAllRentWildcardTypeBean();
      	if (list==null || list.size()==0){
	    	log.info("insertRentWildcardType");
	        ArrayList<RentLinkBean> insertCards = new ArrayList<RentLinkBean>();
	    	
			String allCards[] = getResources().getStringArray(R.array.wildCardRentType);
			for (String s : allCards){
			    String k[] = s.split(",");
			    RentLinkBean r = new RentLinkBean();
			    r.setKey(Integer.parseInt(k[0]));
			    r.setPropertyKey(Integer.parseInt(k[1]));
			    insertCards.add((RentLinkBean)r.clone());
			    r.clear();
			}
			WildcardRentTypeService.insertRentWildcardTypes(insertCards);
			insertCards.clear();
      	}

    }

	/**
	 * Seeds card file names when they are empty. Each entry is "key,fileName,mFileName", with both
	 * names kept as text, so a name containing a comma would shift the fields.
	 */
	private void insertCardFileNames(){
    	List<CardFileNameBean> list = CardFileNameService.findAllCardFileNames();
      	if (list==null || list.size()==0){
	    	log.info("insertCardFileNames");
	        //open file from res
	        ArrayList<CardFileNameBean> insertCards = new ArrayList<CardFileNameBean>();
	    	
			String allCards[] = getResources().getStringArray(R.array.cardName);
			for (String s : allCards){
			    String k[] = s.split(",");
			    CardFileNameBean r = new CardFileNameBean();
			    r.setKey(Integer.parseInt(k[0]));
			    r.setFileName(k[1]);
			    r.setmFileName(k[2]);
			    insertCards.add((CardFileNameBean)r.clone());
			    r.clear();
			}
			CardFileNameService.insertCardFileNames(insertCards);
			insertCards.clear();
      	}
    }	
	
    /**
     * Needs a connected client, which is why onConnected calls it rather than onCreate. A record
     * stamped with the current date is inserted only when none exists for the signed-in player id;
     * an existing record's lastPlayed is left unchanged.
     */
    private void insertPlayerInfo(){
    	String userId = Games.Players.getCurrentPlayerId(Constant.mGoogleApiClient);
    	
    	PlayerInfoBean p = PlayerInfoService.findPlayer(userId);
      	if (p==null){
      		log.info("insertPlayerInfo "+userId);
			PlayerInfoBean bean = new PlayerInfoBean();
			bean.setPlayerId(userId);
			bean.setLastPlayed(new Date());
			PlayerInfoService.insertPlayer((PlayerInfoBean)bean.clone());
      	}
      
    }	

    /**
     * Runs every seeding step under the lock on this activity. Each step skips itself when its
     * data already exists, so on a seeded database this only runs queries.
     */
    private void startInsert(){
    	synchronized (this) {
			insertAllCardTypes();
			insertRentColors();
			insertRentPropertySet();
			insertRentWildcardType();
			insertAllCards();
			insertCardFileNames();
		}
    }

    // Show the list of pending invitations
    private void seeInvitationInbox() {
        // The wait screen is shown before the inbox opens. The chosen invitation returns under
        // RC_INVITATION_INBOX to handleInvitationInboxResult, and a cancel goes back to the main
        // screen.
        Intent intent = Games.Invitations.getInvitationInboxIntent(Constant.mGoogleApiClient);
        Constant.gameMethod.switchToScreen(R.id.screen_wait);
        startActivityForResult(intent, Constant.RC_INVITATION_INBOX);
    }

    /**
     * Rebuilds the lobby player list, then stores a new BluetoothChatService as the session,
     * separate from the Constant.bluetoothChatService object that holds it. The session is started
     * only when its state is STATE_NONE. It is called from onStart, the Bluetooth menu choice, the
     * play button, the enable result, and the device-list result when no session exists.
     */
    private void setupBluetooth() {
        log.debug("setupBluetooth()");
        Constant.bluetoothChatService.setmPlayerListArrayAdapter(new ArrayAdapter<>(this, R.layout.player_list));
        Constant.bluetoothChatService.setmPlayerListView((ListView) findViewById(R.id.player_list));
        Constant.bluetoothChatService.getmPlayerListView().setAdapter(Constant.bluetoothChatService.getmPlayerListArrayAdapter());
        Constant.bluetoothChatService.setmChatService(new BluetoothChatService(this));
        if (Constant.bluetoothChatService.getmChatService() != null) {
            log.info("Constant.bluetoothChatService.getmChatService() != null");
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (Constant.bluetoothChatService.getmChatService().getState() == Constant.bluetoothChatService.getSTATE_NONE()) {
                Constant.bluetoothChatService.getmChatService().start();
            }
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Holds the application-context lock that the three button listeners also take. Request
		// codes 1 (device list) and 2 (enable Bluetooth) are literals matching this activity's own
		// startActivityForResult calls; the other codes come from Constant.
		synchronized (getApplicationContext()) {
    		log.debug("onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

    		switch (requestCode) {
    			case 1:
    				// When DeviceListActivity returns with a device to connect
    				if (resultCode == RESULT_OK) {
    					// Get the device MAC address
    					String address = intent.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    					// Get the BluetoothDevice object
    					BluetoothDevice device = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getRemoteDevice(address);
    					// Attempt to connect to the device
    					if (Constant.bluetoothChatService.getmChatService() != null && Constant.bluetoothChatService.getmChatService().countConnectedDevices()<4){
    						// New connections are numbered from the current count: with 0 devices
    						// connected the new one gets index 1, and with 3 it gets index 4. Once
    						// 4 are connected, the toast below refuses another, since the host
    						// itself is index 0.
    						log.debug("countDevice "+Constant.bluetoothChatService.getmChatService().countConnectedDevices());
                            Constant.bluetoothChatService.getmChatService().connect(device, Constant.bluetoothChatService.getmChatService().countConnectedDevices()+1);
    					}
    					else if (Constant.bluetoothChatService.getmChatService() != null)
    						Toast.makeText(getApplicationContext(),"Connected devices: "+Constant.bluetoothChatService.getmChatService().countConnectedDevices()+"! Max players are 5", Toast.LENGTH_SHORT).show();
                        else                         
                            setupBluetooth();                        
    				}
    				break;
    			case 2:
    				// When the request to enable Bluetooth returns
    				if (resultCode == RESULT_OK) {
    					// Bluetooth is now enabled, so set up a session
    					setupBluetooth();
    					// If the enable request came from the invite button, the device list opens
    					// straight away under request code 1.
    					if (bInvite){
    						bInvite=false;
                            // Launch the DeviceListActivity to see devices and do scan
                            Intent serverIntent = new Intent(this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, 1);
    					}
    					
    				} else {
				        // User did not enable Bluetooth or an error occurred
				        log.debug( "BT not enabled");
				        // A refusal also drops the pending invite and leaves Bluetooth mode, so
				        // onStart will not ask to enable Bluetooth again.
				        bInvite = false;
				        Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				        Constant.isBluetooth = false;
    				}
    				break;
    			case Constant.RC_SIGN_IN:
    		        log.debug("onActivityResult with requestCode == RC_SIGN_IN, responseCode=" + resultCode + ", intent=" + intent);
    		        // Both flags are cleared so that a later failure can launch a resolution
    		        // again. On OK the client reconnects; otherwise BaseGameUtils shows the error
    		        // for this result.
    		        mSignInClicked = false;
    		        mResolvingConnectionFailure = false;
    		        if (resultCode == RESULT_OK) {
    		        	Constant.mGoogleApiClient.connect();
    		        } else {
    		            BaseGameUtils.showActivityResultError(this, requestCode, resultCode, R.string.signin_other_error);
    		        }
    		        break;
    		        
                case Constant.RC_SELECT_PLAYERS:
                    // we got the result from the "select players" UI -- ready to create the room
                    log.debug( "RC_SELECT_PLAYERS resultCode "+resultCode);
                    handleSelectPlayersResult(resultCode, intent);
                    break;
                case Constant.RC_INVITATION_INBOX:
                    // we got the result from the "select invitation" UI (invitation inbox). We're
                    // ready to accept the selected invitation:
                    handleInvitationInboxResult(resultCode, intent);
                    break;
                case Constant.RC_WAITING_ROOM:
                	log.debug( "RC_WAITING_ROOM "+resultCode);
                    // bWaitRoomDismissedFromCode is set to true when a room is created or an
                    // invitation is accepted. If it is set and the result is OK, only the internet
                    // host goes on to checkSaveRecord; other players do nothing here.
                    if (Constant.bWaitRoomDismissedFromCode && resultCode == RESULT_OK) {
                        // ready to start playing
                        log.debug( "Starting game (waiting room returned OK).");
                        if (Constant.isInternetHost)
                        	Constant.gameMethod.checkSaveRecord();
                    } else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                        // player indicated that they want to leave the room
                    	log.debug( "RESULT_LEFT_ROOM");
                        Constant.gameMethod.leaveRoom();
                    } else if (resultCode == RESULT_CANCELED) {
                        // Dialog was cancelled (user pressed back key, for instance). In our game,
                        // this means leaving the room too.
                        log.debug( "RESULT_CANCELED");
                        Constant.gameMethod.leaveRoom();
                        // A cancel also clears the flag, so the OK and other-result branches stay
                        // inactive until a new room or invitation sets it again.
                        Constant.bWaitRoomDismissedFromCode = false; 
                    } else {
                        // any other result: the host shows the waiting room again
                        if (Constant.bWaitRoomDismissedFromCode){
                        	// For any other result while the flag is set, the host reopens the
                        	// waiting room for Constant.mRoom, and a non-host does nothing.
                        	log.debug( "bWaitRoomDismissedFromCode resultCode "+resultCode);
                            if (Constant.isInternetHost)
                            	Constant.gameMethod.showWaitingRoom(Constant.mRoom);
                        }                       
                    }
                    break;
    		}
		}
    } 
    
	
    /**
     * Handles the player picker; a non-OK result returns to the main screen. Otherwise, the
     * invitees and the optional auto-match range build a room config with new room, message and
     * status listeners. create is asynchronous, so progress arrives in those listeners while the
     * wait screen is shown.
     */
    private void handleSelectPlayersResult(int response, Intent data) {
        if (response != RESULT_OK) {
            log.warn("*** select players UI cancelled, " + response);
            Constant.gameMethod.switchToMainScreen();
            return;
        }

        log.debug("Select players UI succeeded.");

        // get the invitee list
        final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
        log.debug("Invitee count: " + invitees.size());

        // get the automatch criteria
        Bundle autoMatchCriteria = null;
        int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
        int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
        // Auto-match criteria are added only when the picker asked for auto-matched players. A
        // minimum and maximum of 0 means invitees only; for example, a minimum of 1 and a maximum
        // of 2 adds one or two matched players, with an exclusive bit mask of 0.
        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
                        maxAutoMatchPlayers, 0);
            log.debug("Automatch criteria: " + autoMatchCriteria);
        }

        // create the room
        log.debug("Creating room...");
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(new InternetRoomUpdateListener());
        rtmConfigBuilder.addPlayersToInvite(invitees);
        rtmConfigBuilder.setMessageReceivedListener(new InternetRealTimeMessageReceivedListener());
        rtmConfigBuilder.setRoomStatusUpdateListener(new InternetRoomStatusUpdateListener());
        if (autoMatchCriteria != null) {
            rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }
        Constant.gameMethod.switchToScreen(R.id.screen_wait);
        // A room created here is not tied to any invitation, so any stored incoming invitation id
        // is dropped.
        Constant.mIncomingInvitationId = null;
        Games.RealTimeMultiplayer.create(Constant.mGoogleApiClient, rtmConfigBuilder.build());
        // Set after the create call so that onActivityResult treats the waiting-room OK result as
        // a real start.
        Constant.bWaitRoomDismissedFromCode = true;
        log.debug("Room created, waiting for it to be ready...");
    }
    
    /**
     * Handles the invitation inbox; a cancel returns to the main screen. The chosen invitation is
     * stored in Constant.invitation even when it is null, but only a non-null invitation is
     * accepted.
     */
    private void handleInvitationInboxResult(int response, Intent data) {
        if (response != RESULT_OK) {
            log.warn("*** invitation inbox UI cancelled, " + response);
            Constant.gameMethod.switchToMainScreen();
            return;
        }

        log.debug("Invitation inbox UI succeeded.");
        Invitation inv = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);
        
        Constant.invitation = inv;
        // accept invitation
        if(inv != null) acceptInviteToRoom(inv.getInvitationId());
    }
    
    // Accept the given invitation.
    private void acceptInviteToRoom(String invId) {
        // accept the invitation
        log.debug("Accepting invitation: " + invId);
        // Accepting an invitation makes this device an internet client rather than the host and
        // leaves Bluetooth mode. The waiting-room flag is raised so that its OK result is
        // honoured.
        Constant.isInternetHost = false;
        Constant.isInternet = true;
        Constant.isBluetooth = false;

        Constant.bWaitRoomDismissedFromCode = true;
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(new InternetRoomUpdateListener());
        roomConfigBuilder.setInvitationIdToAccept(invId)
                .setMessageReceivedListener(new InternetRealTimeMessageReceivedListener())
                .setRoomStatusUpdateListener(new InternetRoomStatusUpdateListener());
        Constant.gameMethod.switchToScreen(R.id.screen_wait);
        // join is asynchronous. The room listeners passed in report when the room is ready, while
        // the wait screen is shown.
        Games.RealTimeMultiplayer.join(Constant.mGoogleApiClient, roomConfigBuilder.build());
    }
    
    /**
     * The back key is always intercepted: the exit confirmation is shown as dialog id KEYCODE_BACK
     * (4) and true is returned, so the default back handling that would finish the activity does
     * not run. All other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogTitle = getResources().getString(R.string.exit);
            dialogMessage = getResources().getString(R.string.confirm_exit);
            showDialog(KeyEvent.KEYCODE_BACK);
            return true;
       } 
       return super.onKeyDown(keyCode, event);
    }  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.main_menu, menu);
      return true;
    }

    /**
     * Returns true for handled items. This includes the achievements and leaderboard items when
     * the client is not connected, in which case they do nothing. Unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
     boolean bRet=true;
      switch (item.getItemId()) {
      case R.id.menu_demo_screen:
    	  // The demo item acts only in Bluetooth mode. A showing tour is closed and its targets
    	  // restored; if no tour exists, a new one starts at the invite button; a tour that exists
    	  // but is hidden is left alone. The counter is reset first so that a new tour starts at
    	  // step 0.
    	  counter=0;
	       if (Constant.isBluetooth){   

	        	if (Constant.gameMethod.getShowcaseView() != null
	        			&& Constant.gameMethod.getShowcaseView().isShowing()) {
            		log.info("showcaseView.isShowing() "+Constant.gameMethod.getShowcaseView().isShowing());

            		Constant.gameMethod.getShowcaseView().hide();
            		Constant.setAlpha(1f,Constant.gameMethod.getInvite(),Constant.gameMethod.getPlay(),
            		Constant.gameMethod.getDiscoverable(),Constant.gameMethod.getTvPlayerName());
            		
            		Constant.gameMethod.getShowcaseView().destroyDrawingCache();
            		Constant.gameMethod.setShowcaseView(null);
            	}
            	else if (Constant.gameMethod.getShowcaseView() == null){            		
            		Constant.gameMethod.setShowcaseView(new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(findViewById(R.id.button_invite)))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitle("Invite")
                    .setContentText("Choose one player to act as host to invite other players. The other players only need to wait invitation from your host")
                    .setContentTextPaint(paint)
                    .setOnClickListener(bluetoothOnClickListener)
                    .build());
            		Constant.gameMethod.getShowcaseView().setButtonText(getString(R.string.next));
            	}
	        	
		   }
	       break;
      case R.id.menu_achievement:
    	  if(Constant.mGoogleApiClient == null || !Constant.mGoogleApiClient.isConnected()) return true;  
    	  startActivityForResult(Games.Achievements.getAchievementsIntent(Constant.mGoogleApiClient), Constant.REQUEST_ACHIEVEMENTS);

		break;
	case R.id.menu_leaderboard:
    	  if(Constant.mGoogleApiClient == null || !Constant.mGoogleApiClient.isConnected()) return true;  
    	  // The leaderboard id is read from the leaderboard_cards_deal string resource through
    	  // context, which is set in the non-playing branch of onCreate.
    	  startActivityForResult(Games.Leaderboards.getLeaderboardIntent(Constant.mGoogleApiClient,
                  context.getResources().getString(R.string.leaderboard_cards_deal)), Constant.REQUEST_LEADERBOARD);

		break;
	case R.id.menu_about_us:
		// The About screen is started with the application context rather than the activity.
		Intent show = new Intent(getApplicationContext(), AboutUs.class);
        startActivity(show);
		break;
	default: bRet=super.onOptionsItemSelected(item);
	}
    return bRet;
  }
    
    /**
     * On every ACTION_MOVE anywhere in the window, monopolyTableScreen.onTouch is called first.
     * The event is then always passed on to normal dispatch, so views still receive it.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) { 
    	switch(ev.getActionMasked()) { 
    		case MotionEvent.ACTION_MOVE:
    			Constant.monopolyTableScreen.onTouch();
    			break;
    		default:
    	} 
    	
    	return super.dispatchTouchEvent(ev); 
    }
    
    /**
     * Builds the dialogs requested through showDialog. Ids 2, 3, 6 and KEYCODE_BACK each pass the
     * stored title and message, plus the id itself, to CustomAlertDialog. Id 3 is also made
     * cancelable, id 6 is shown immediately, and id 5 and unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	CustomAlertDialog alert = new CustomAlertDialog();
      switch (id) {
      case 2:
    	  dialog =  alert.showDialog(activity, dialogTitle, dialogMessage, 2, null);
          break;
      case 3:
    	  dialog =  alert.showDialog(activity, dialogTitle, dialogMessage, 3, null);
    	  alert.dialog.setCancelable(true);
          break;
      case KeyEvent.KEYCODE_BACK:
    	  dialog = alert.showDialog(activity, dialogTitle,dialogMessage, KeyEvent.KEYCODE_BACK, null);
          break;
      case 5:
          break;
      case 6:
    	  dialog =  alert.showDialog(activity, dialogTitle, dialogMessage, 6, null);
    	  dialog.show();
          break;
      default:
      }
      return dialog;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Called when we are connected to the GoogleApiClient
        log.debug("onConnected() called. Sign in successful!");

        
        log.debug("Sign-in succeeded.");

        // register listener so we are notified if we receive an invitation to play
        // while we are in the game
        Games.Invitations.registerInvitationListener(Constant.mGoogleApiClient, new InternetOnInvitationReceivedListener());
        
        // Player info is recorded at this point because getCurrentPlayerId needs a connected
        // client.
        insertPlayerInfo();

        // An invitation carried in the connection hint is accepted at once, and the method returns
        // before any screen switch, since acceptInviteToRoom shows the wait screen itself.
        if (connectionHint != null) {
            log.debug("onConnected: connection hint provided. Checking for invite.");
            Invitation inv = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
            if (inv != null && inv.getInvitationId() != null) {
                // retrieve and cache the invitation
                log.debug("onConnected: connection hint has a room invite!");
                Constant.invitation = inv;
                acceptInviteToRoom(inv.getInvitationId());
                return;
            }
        }
        
        // If the hint carried no invitation, the screen follows mPlaying: the main screen when
        // idle, or the game screen while a game is running.
        if(!Constant.mPlaying)
        	Constant.gameMethod.switchToMainScreen();
        else
        	Constant.gameMethod.switchToScreen(R.id.screen_game);
  
    }
    
    @Override
    public void onConnectionSuspended(int cause) {
        // Called when the client is temporarily in a disconnected state. This can happen if there
        // is a problem with the remote service (e.g. a crash or resource problem causes it to be
        // killed by the system). When called, all requests have been cancelled and no outstanding
        // listeners will be executed.
        log.debug("onConnectionSuspended() called. Trying to reconnect.");
        // Reconnects immediately; the outcome again arrives in onConnected or onConnectionFailed.
        Constant.mGoogleApiClient.connect();
    }

    /**
     * The order of the checks matters. A failure while a resolution is already running is ignored.
     * Otherwise, if the user pressed sign-in or auto sign-in is still allowed, both flags are
     * cleared and a resolution is attempted, whose result returns as RC_SIGN_IN. After that,
     * regardless of the branch taken, a running game reconnects, and outside Bluetooth mode the
     * screen returns to the main menu.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Called when the connection to the GoogleApiClient failed
    	log.debug("onConnectionFailed() called, result: " + connectionResult);

        if (mResolvingConnectionFailure) {
            // already resolving
            log.debug("onConnectionFailed() ignoring connection failure; already resolving.");
            return;
        }

        // if the sign-in button was clicked or if auto sign-in is enabled,
        // launch the sign-in flow
        if (mSignInClicked || mAutoStartSignInFlow) {
        	log.debug("onConnectionFailed() mSignInClicked || mAutoStartSignInFlow");
            // Clearing the auto flag means only the first automatic failure per activity instance
            // launches a resolution. For example, if onStart fails and the user cancels the
            // resolution, the next failure shows none unless the sign-in button has set
            // mSignInClicked.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            // The returned value is kept, and while it is true later failures are ignored until
            // the RC_SIGN_IN result clears it.
            mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this,
            		Constant.mGoogleApiClient, connectionResult, Constant.RC_SIGN_IN, R.string.signin_other_error);
        }
        if (Constant.mPlaying)
        	Constant.mGoogleApiClient.connect();
        else if(!Constant.isBluetooth){ //internet failed
        	Constant.gameMethod.resetAll(false);
    		Constant.gameMethod.mainScreen();
        }
    }
    
    // Steps through the bluetooth screen tutorial
    private View.OnClickListener bluetoothOnClickListener = new View.OnClickListener() {
        // Steps through the Bluetooth tour and ignores clicks when no tour is showing. Counter 0
        // moves the highlight to play, 1 to discoverable, and 2 to the player name; 3 hides the
        // tour, restores full opacity and drops it. Because the increment runs after the reset at
        // step 3, the counter ends at 1, and the demo item sets it back to 0 before its next tour.
        @Override
        public void onClick(View view) {
        	if (Constant.gameMethod.getShowcaseView() != null)
        		if (Constant.gameMethod.getShowcaseView().isShowing()) {
		        	switch(counter) {
		            case 0:
		            	Constant.gameMethod.getShowcaseView().setShowcase(new ViewTarget(Constant.gameMethod.getPlay()), true);
		            	Constant.gameMethod.getShowcaseView().setContentTitle("Play");
		            	Constant.gameMethod.getShowcaseView().setContentText("Start to play if you done with invitation. (If you are act as host, if not wait host to play)"); 
		                
		                break;
		            case 1:
		            	Constant.gameMethod.getShowcaseView().setShowcase(new ViewTarget(Constant.gameMethod.getDiscoverable()), true);
		            	Constant.gameMethod.getShowcaseView().setContentTitle("Discoverable");
		            	Constant.gameMethod.getShowcaseView().setContentText("Note that you don’t need to make a device discoverable if you’ll be connecting from it. You only need to make a device discoverable if you’re connecting to it"); 
		                
		                break;
		            case 2:
		            	Constant.gameMethod.getShowcaseView().setShowcase(new ViewTarget(Constant.gameMethod.getTvPlayerName()), true);
		            	Constant.gameMethod.getShowcaseView().setContentTitle("Change Display Name");
		            	Constant.gameMethod.getShowcaseView().setContentText("Click this name to change"); 
		                
		                break;
		            case 3:
		            	Constant.gameMethod.getShowcaseView().hide();

		            	counter=0;
		            	Constant.setAlpha(1f,Constant.gameMethod.getInvite(),Constant.gameMethod.getPlay(),
	            		Constant.gameMethod.getDiscoverable(),Constant.gameMethod.getTvPlayerName());
	            
		            	Constant.gameMethod.getShowcaseView().destroyDrawingCache();
		            	Constant.gameMethod.setShowcaseView(null);
		            	break;
		            }
		        	counter++;
        	}
        }

    };
    
    /**
     * Handles the Bluetooth lobby buttons under the application-context lock, which is shared with
     * onActivityResult and the other listeners.
     */
    private View.OnClickListener bluetoothMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
    		synchronized (activity.getApplicationContext()) {
                switch (view.getId()) {
                case R.id.button_invite:
                	log.info("addPlayer pressed");
					// Only the host sends invites. When the enable request is sent, the break
					// leaves the whole switch and the device list waits for the result. With a
					// null adapter, or one that is already on, the device list opens immediately
					// under code 1.
					if (Constant.isHost()){		
		                        // Set only if Bluetooth must first be enabled, so request code 2
		                        // continues into the device list.
		                        if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() != null) {
		                            if (!Constant.bluetoothChatService.getmLocalBluetoothAdapter().isEnabled()) {
		                                bInvite = true;
		                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		                                startActivityForResult(enableIntent, 2);
		                                break;
		                            } 	
		                        } 
		                    
		                    // Launch the DeviceListActivity to see devices and do scan
		                    Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, 1);                      
                        }
					else{							
						
						// A non-host instead gets a tip bubble with the host_invite text, anchored
						// to the invite button; touching outside the bubble closes it.
						LayoutInflater inflater = (LayoutInflater)activity.getSystemService(LAYOUT_INFLATER_SERVICE);	
				       		       
				        View layout = inflater.inflate( R.layout.layout_tip_text,
				                       (ViewGroup)activity.findViewById(R.id.layout_root));

				    	TextView tv = (TextView) layout.findViewById(R.id.tvTitle);
						tv.setText(getResources().getString(R.string.host_invite));
						
						EasyDialog easyDialog = new EasyDialog(activity)
					        .setLayout(layout)
					        .setBackgroundColor(activity.getResources().getColor(R.color.maroon));
						
						easyDialog.setLocationByAttachedView(Constant.gameMethod.getInvite());
						easyDialog.setAnimationTranslationShow(0, 1000, -600f, 100f, -50f, 50f, 0f);
						easyDialog.setAnimationAlphaShow(1000, 0.3f, 1.0f);
						easyDialog.setAnimationTranslationDismiss(0, 500, -50f, 800f);
						easyDialog.setAnimationAlphaDismiss(500, 1.0f, 0.0f);			
						easyDialog.setGravity(1);
						easyDialog.setTouchOutsideDismiss(true);
						easyDialog.setMatchParent(false);
						easyDialog.setMarginLeftAndRight(24, 24);
						easyDialog.setTouchOutsideDismiss(true);
						easyDialog.setOutsideColor(0);
						easyDialog.show();
					}
						
					break;
                case R.id.button_play:
                	log.info("play pressed");
                	    // The host first makes sure Bluetooth is on or a session exists, then
                	    // starts the game only if the session has at least one connected device.
                	    // If no session exists yet, for instance right after the enable request is
                	    // sent, the non-cancelable warning dialog is shown instead.
                	    if (Constant.isHost()){  
	                    	if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() != null
	                    			&& !Constant.bluetoothChatService.getmLocalBluetoothAdapter().isEnabled()) {
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent, 2);
                            } 
                            else if (Constant.bluetoothChatService.getmChatService() == null) setupBluetooth();
	                        
	
	                    	//if there is more than 1 player
	                    	if (Constant.bluetoothChatService.getmChatService() != null
	                    			&& Constant.bluetoothChatService.getmChatService().countConnectedDevices()>0){
	                    		Constant.gameMethod.checkSaveRecord();                		     		
	                    	}
	                        else{
		                        CustomAlertDialog alert = new CustomAlertDialog();
		                        alert.showDialog(activity, "Warning", "Please invite your friend to play the game", 2, null);
		                        alert.dialog.setCancelable(false);
	                        }
                    }
					else{							
						
						// A non-host gets the same tip bubble as for invite, anchored to the play
						// button and showing the host_play text.
						LayoutInflater inflater = (LayoutInflater)activity.getSystemService(LAYOUT_INFLATER_SERVICE);
				       		       
				        View layout = inflater.inflate( R.layout.layout_tip_text,
				                       (ViewGroup)activity.findViewById(R.id.layout_root));
				    	TextView tv = (TextView) layout.findViewById(R.id.tvTitle);
						tv.setText(getResources().getString(R.string.host_play));
						
						EasyDialog easyDialog = new EasyDialog(activity)
					        .setLayout(layout)
					        .setBackgroundColor(activity.getResources().getColor(R.color.maroon));
						
						easyDialog.setLocationByAttachedView(Constant.gameMethod.getPlay());
						easyDialog.setAnimationTranslationShow(0, 1000, -600f, 100f, -50f, 50f, 0f);
						easyDialog.setAnimationAlphaShow(1000, 0.3f, 1.0f);
						easyDialog.setAnimationTranslationDismiss(0, 500, -50f, 800f);
						easyDialog.setAnimationAlphaDismiss(500, 1.0f, 0.0f);			
						easyDialog.setGravity(1);
						easyDialog.setTouchOutsideDismiss(true);
						easyDialog.setMatchParent(false);
						easyDialog.setMarginLeftAndRight(24, 24);
						easyDialog.setTouchOutsideDismiss(true);
						easyDialog.setOutsideColor(0);
						easyDialog.show();
					}
					break;
                case R.id.button_discoverable:
                	log.info("settings pressed");
                    ensureDiscoverable();
                    break;
                case R.id.button_bback:
                	log.info("bBackToMenu pressed");
            	    Constant.gameMethod.resetAll(false);
            		Constant.gameMethod.mainScreen();
                    break;
                
    			}
        	}		
        }

    };


    /**
     * Handles the three main-menu choices under the application-context lock, and each case also
     * locks this listener. Every choice that proceeds calls resetAll(false), sets exactly one of
     * isBluetooth, isInternet and isHowPlay, and calls mainScreen. The HardwareIds suppression
     * covers reading the adapter's address below.
     */
    private View.OnClickListener menuOnClickListener = new View.OnClickListener() {
        @SuppressLint("HardwareIds")
		@Override
        public void onClick(View view) {
    		synchronized (activity.getApplicationContext()) {
        
                switch (view.getId()) {
                case R.id.bluetooth:
					synchronized (this) {
						log.info("bluetooth pressed");
	                	
		                // Without an adapter, the Bluetooth choice stops after the toast, so the
		                // mode flags and the screen stay as they were.
		                if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() == null){
	                        // Device does not support Bluetooth
	                        Toast.makeText(context, "Bluetooth is not available", Toast.LENGTH_LONG).show();
	                        break;
	                	}
		                
		                Constant.gameMethod.resetAll(false);
		                Constant.gameMethod.startPendingTimer();
	                	Constant.gameMethod.getPlay().setEnabled(true);
	                	Constant.gameMethod.getInvite().setEnabled(true);
	                	Constant.isBluetooth = true;
	                	Constant.isInternet  = false;
	                	Constant.isHowPlay   = false;
	                	Constant.gameMethod.mainScreen();
						//If BT is not on, request that it be enabled.
			            // setupBluetooth() will then be called during onActivityResult
		                if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() != null) {
		                    if (!Constant.bluetoothChatService.getmLocalBluetoothAdapter().isEnabled()) {
		                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		                        startActivityForResult(enableIntent, 2);
		                        // Otherwise, setup the Bluetooth session
		                    } else if (Constant.bluetoothChatService.getmChatService() == null) setupBluetooth();
		                }

		                // These defaults are shown when no saved name exists: zero wins, zero
		                // plays and a blank last-played date.
		                String wins="0",plays="0",last="";
		                StringBuilder strbuilder=new StringBuilder();

		                String playerName="";
		        	    if (Constant.bluetoothChatService.getmLocalBluetoothAdapter() != null) {
		        	    	// The adapter's address is stored in Constant.IMEI and then serves as
		        	    	// the lookup key for the saved name. The builder is emptied after each
		        	    	// use so the next append starts from nothing.
		        	    	Constant.IMEI = Constant.bluetoothChatService.getmLocalBluetoothAdapter().getAddress();

		        	    	log.debug("Constant.IMEI " + Constant.IMEI);

			        	    playerName = strbuilder.append("<u>").append(Constant.bluetoothChatService.getmLocalBluetoothAdapter().getName())
			        	    .append("</u>").toString();       	    	
		        	        strbuilder.delete( 0, strbuilder.length() );	    	
		        	    }

		        	    // A saved entry overrides the adapter name and supplies the win and play
		        	    // counts. A last-played value of 0 or less leaves the date blank; a
		        	    // positive value is read as epoch milliseconds and formatted with
		        	    // Constant.dateformat.
		        	    SavedNameBean s = SavedNameService.findPlayer(Constant.IMEI);
		        	    if (s != null){
		        	    	playerName = strbuilder.append("<u>").append(s.getName())
		        	    	.append("</u>").toString();    
		        	        strbuilder.delete( 0, strbuilder.length() );	    
		            	    wins = String.valueOf(s.getNoOfWin());
		            	    plays = String.valueOf(s.getNoOfPlay());
		            	    if (s.getLastPlayed()>0)
		            	    	last = Constant.dateformat.format(new Date(s.getLastPlayed()));
		        	    }
		        	    
		        		Constant.gameMethod.setTvPlayerName((TextView) activity.findViewById(R.id.bplayer_name));
		        		// The whole markup, tags included, is upper-cased before Html.fromHtml
		        		// parses it, so the name appears in capitals.
		        		Constant.gameMethod.getTvPlayerName().setText(Html.fromHtml(playerName.toUpperCase()));
		        		Constant.gameMethod.getTvPlayerName().setOnClickListener(new View.OnClickListener() {
						@Override
		        		public void onClick(View v) {
		        			
							log.debug("change name");
			        		// Tapping the name opens SaveNameDialog so the player can change it.
			        		new SaveNameDialog().showDialog(activity);
		        		}
		        		});

		            	Constant.gameMethod.setTvNoPlay((TextView) activity.findViewById(R.id.binfo_no_of_play));
		            	Constant.gameMethod.getTvNoPlay().setText(plays);
		            	    
		            	Constant.gameMethod.setTvNoWin((TextView) activity.findViewById(R.id.binfo_no_of_win));
		            	Constant.gameMethod.getTvNoWin().setText(wins);
		            	    
		            	Constant.gameMethod.setTvLastPlayed((TextView) activity.findViewById(R.id.binfo_last_played));
		            	Constant.gameMethod.getTvLastPlayed().setText(last);
		            	  

		            	// The tour opens automatically only on the first Bluetooth visit. The
		            	// preference is cleared at once, so later visits need the demo menu item
		            	// to see it.
		            	if (SaveSharedPreference.getIsFirstBluetooth(context)){
			        		Constant.gameMethod.setShowcaseView(new ShowcaseView.Builder(activity)
			                    .setTarget(new ViewTarget(findViewById(R.id.button_invite)))
			                    .setStyle(R.style.CustomShowcaseTheme)
			                    .setContentTitle("Invite")
			                    .setContentText("Choose one player to act as host to invite other players. The other players only need to wait invitation from your host")
			                    .setContentTextPaint(paint)
			                    .setOnClickListener(bluetoothOnClickListener)
			                    .build());
			        		Constant.gameMethod.getShowcaseView().setButtonText(getString(R.string.next));      
			            	    
			        		SaveSharedPreference.setFirstBluetooth(context,false);
			        	}
					}
                    break;
                case R.id.internet:
					synchronized (this) {
						log.info("internet pressed");
	                	 Constant.gameMethod.resetAll(false);
	                	 // The internet choice only switches the mode and the screen; sign-in and
	                	 // rooms follow from the internet buttons.
	                	 Constant.isInternet = true;
	                     Constant.isBluetooth = false;
	                     Constant.isHowPlay   = false;
	                     Constant.gameMethod.mainScreen();
					}
                	
                    break;
                case R.id.btn_how_to_play:
					synchronized (this) {
						log.info("howToPlay pressed");
	   	            	// Resets state and shows the menu, then starts TutorialActivity on top of
	   	            	// this activity.
	   	            	Constant.gameMethod.resetAll(false);
		                Constant.isInternet = false;
		                Constant.isBluetooth = false;
		                Constant.isHowPlay   = true;
		                Constant.gameMethod.mainScreen();   
		                startActivity(new Intent(activity, TutorialActivity.class));
					}
					
                    break;
    			}
    		}
        	
        }
        
    	

    };
    /**
     * Handles the internet buttons registered from getINTERNET_CLICKABLES, under the same
     * application-context lock.
     */
    private View.OnClickListener internetOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
    		synchronized (activity.getApplicationContext()) {
                switch (view.getId()) {
                    // Buttons on main screen
                    case R.id.button_sign_in:
                    	// A failed setup check only logs a warning; sign-in is attempted anyway.
                    	if (!BaseGameUtils.verifySampleSetup(activity, R.string.app_id)) {
                            log.warn("*** Warning: setup problems detected. Sign in may not work!");
                        }

                        // start the sign-in flow
                        log.debug("Sign-in button clicked");
                        // Marking the click lets onConnectionFailed launch a resolution even after
                        // the automatic attempt has been used up.
                        mSignInClicked = true;
                        Constant.mGoogleApiClient.connect();
                        break;
                        
                    // Buttons on waiting room screen
                    case R.id.button_iback:
                    	log.debug("iBackToMenu pressed");
                    	// Both back buttons leave any recorded room before resetting and returning
                    	// to the menu; they differ only in their logging.
                    	if (Constant.mRoom != null){
                    		log.debug("Constant.mRoomId != null");
                        	Games.RealTimeMultiplayer.leave(Constant.mGoogleApiClient, new InternetRoomUpdateListener(), Constant.mRoom.getRoomId());
                    	}
                    	
	            	    Constant.gameMethod.resetAll(false);
	            	    Constant.gameMethod.mainScreen();
                        break;
                    case R.id.button_iback2:
                    	if (Constant.mRoom != null){
                    		log.debug("Constant.mRoomId != null");
                        	Games.RealTimeMultiplayer.leave(Constant.mGoogleApiClient, new InternetRoomUpdateListener(), Constant.mRoom.getRoomId());
                    	}
                    	
	            	    Constant.gameMethod.resetAll(false);
	            	    Constant.gameMethod.mainScreen();
                        break;
                    
                    case R.id.button_see_invitations:
                        // show list of pending invitations
                        log.debug("pending invitations pressed");
                        seeInvitationInbox();
                        break;
                    case R.id.button_invite_players:
                        // show list of invitable players
                        log.debug("invitable players pressed");
                        // Opens the opponent picker for 1 to 4 opponents. The wait screen is shown
                        // meanwhile, and the result returns as RC_SELECT_PLAYERS to
                        // handleSelectPlayersResult.
                        Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(Constant.mGoogleApiClient, 1, 4);
                        Constant.gameMethod.switchToScreen(R.id.screen_wait);
                        startActivityForResult(intent, Constant.RC_SELECT_PLAYERS);
                        break;
                    case R.id.button_sign_out:
                        // user wants to sign out
                        log.debug("Sign-out button clicked");
                        // Clears the click flag and signs out, then disconnects. signOut is issued
                        // first because it needs a connected client. The sign-in screen is then
                        // shown.
                        mSignInClicked = false;
                        Games.signOut(Constant.mGoogleApiClient);
                        Constant.mGoogleApiClient.disconnect();
                        Constant.gameMethod.switchToScreen(R.id.screen_sign_in);
                        break;

                   
                    case R.id.button_accept_popup_invitation:
	                    // user wants to accept the invitation shown on the invitation popup
	                    // (the one we got through the OnInvitationReceivedListener).
                    	log.debug("accept_popup_invitation pressed");
	                    // Accepts the id stored by the invitation listener, then clears it so that
	                    // a later press does not reuse it.
	                    acceptInviteToRoom(Constant.mIncomingInvitationId);
	                    Constant.mIncomingInvitationId = null;
	                    break;
                }
    		}
        }
    };
    
}
