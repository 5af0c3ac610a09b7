/*
 * Manages each player's property area: it assigns property cards to numbered groups (property
 * positions) in the PlayerCardService store, keeps those numbers compact, and redraws each
 * player's property layout from the stored cards. The process methods parse incoming sync JSON
 * arrays, skipping element 0, update the turn counter, and then call setPlayerProperty,
 * setPlayerPropertyMultiColor or addPlayerFullProperty. Most placements run in the same order:
 * save the card, compact the group numbers with recyclePropPosition, copy the cards into a
 * key-to-card SparseArray with fillPropMap, then clear and redraw through refreshPlayerProperty.
 * After a placement, three or more full groups set the winner, and one-time ShowcaseView hints are
 * kept in SaveSharedPreference. Shared state sits in Constant (gameMethod, monopolyTableScreen,
 * isWin), and the process methods lock on the application context.
 */
package com.zalvotra.modealcards.util.rules;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.AsyncTaskRunner;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.SaveSharedPreference;
import com.zalvotra.modealcards.util.adapter.PopupPropListAdapter;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.listener.RotationListener;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyRules {

    private static Logger log = LoggerFactory.getLogger(PropertyRules.class);
    
    /**
     * Supplies the context for new views, shared preferences, showcase builders and the other
     * rules objects (HandRules, BankRules, PaymentRules, JustSayNoRules) this class creates.
     */
    private AppCompatActivity activity;

    /**
     * Text style shared by every ShowcaseView hint built here, set up once in the constructor.
     */
    private TextPaint paint;

    @SuppressLint("PrivateResource")
    public PropertyRules(AppCompatActivity activity){
        this.activity = activity;
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(activity.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        paint.setColor(activity.getApplicationContext().getResources().getColor(R.color.white));
    }

    /**
     * Takes a card out of its owner's groups. It saves a clone with player type 6, then compacts
     * and redraws the former owner's area.
     */
    public void removePropertyCard(PlayerCardBean pcb){
    	int playerPositionBefore = pcb.getPlayerPosition();
    	// The passed bean itself also keeps player type 6 after the call, because only the saved
    	// copy is a clone.
    	pcb.setPlayerType(6);
    	PlayerCardService.updatePlayerCard((PlayerCardBean) pcb.clone());
    	// A player position of 0 or below means there is no owner whose layout needs a redraw.
    	if(playerPositionBefore > 0){
	    	recyclePropPosition(PlayerCardService.findProperties(playerPositionBefore));
	    	SparseArray<PlayerCardBean> setMap =  fillPropMap(playerPositionBefore);
	        refreshPlayerProperty(playerPositionBefore, setMap);
	        // Clearing only empties the temporary map of clones; the stored cards are untouched.
	        setMap.clear();
    	}

    }
    
    /**
     * Places a card into the property groups of the player at position. It detaches the card from
     * any previous owner, picks a target group, saves the card with its slot number, and redraws.
     * It also checks for a win and shows first-time wild-card hints for player 1.
     */
    public void setPlayerProperty(PlayerCardBean pcb, int position){
    	
    	log.info("<<<====setPlayerProperty===> key " + pcb.getCardKey() +" player position " + position);
    	
    	int lastPropPosition;
    	int countFullProp;
    	int propPosition = -1;
    	int propColorKey = 0;
    	int index = 0;
    	List<Integer> propPositionByColor = null;
    	// The previous owner is read before the card is changed, so that owner's layout can still
    	// be rebuilt afterwards.
    	int playerPositionBefore = pcb.getPlayerPosition();
    	// The card is first saved with player type 6, and is set back to type 5 with its new
    	// position only further down, so the compaction and redraw below run while it is out of
    	// the groups.
    	pcb.setPlayerType(6);
    	PlayerCardService.updatePlayerCard((PlayerCardBean) pcb.clone());
    	// The previous owner is compacted and redrawn only when the card really changes hands; a
    	// move inside the same player's area is handled by the redraw that follows.
    	if(playerPositionBefore > 0 && position != playerPositionBefore){
	    	recyclePropPosition(PlayerCardService.findProperties(playerPositionBefore));
	    	SparseArray<PlayerCardBean> setMap =  fillPropMap(playerPositionBefore);
	        refreshPlayerProperty(playerPositionBefore, setMap);
	        setMap.clear();
    	}
        // Compacts the target player's group numbers before the last position is read, so a new
        // group lands directly after the highest group that is in use.
        recyclePropPosition(PlayerCardService.findProperties(position));
        SparseArray<PlayerCardBean> setMap =  fillPropMap(position);
        refreshPlayerProperty(position, setMap);
        setMap.clear();
        
    	// Card type 4, and card type 5 unless its type key is 8, join a group by colour: the
    	// card's selected key is used to look up the target player's groups of that colour. Any
    	// other card always starts a new group.
    	if(pcb.getCardType() == 4 ||
    			(pcb.getCardType() == 5 && pcb.getCardTypeKey() != 8)){
    		propColorKey = pcb.getCardSelectedKey();
    		propPositionByColor = PlayerCardService.findPropertyPosition(position, propColorKey);
    	}
    	
    	log.info("CardKey " + pcb.getCardKey() + " propColorKey " + propColorKey );
    	
    	lastPropPosition = PlayerCardService.findLastPropertyPosition(position);
		log.info("lastPropPosition " + lastPropPosition);
    	// Colour case: the first group of that colour that is not yet full wins. Example: colour
    	// groups [1, 4], where 1 is full and 4 is not, gives propPosition 4; if both are full and
    	// lastPropPosition is 5, the card opens group 6.
    	if(propPositionByColor != null){
    		
    		for(int positionColor : propPositionByColor){
        		log.info("positionColor " + positionColor);
    			if(!PlayerCardService.findPropertyIsFullSet(position, positionColor)){
    				propPosition = positionColor;
    				break;
    			}

    		}
    		
    		if(propPosition == -1){
    			propPosition = lastPropPosition + 1;
    		}
    		
    	}else{

    		// No groups yet (-1) gives group 0; otherwise the new group goes after the last one,
    		// e.g. last 2 gives 3.
    		if(lastPropPosition == -1){
    			propPosition = 0;
    		}else{
    			propPosition = lastPropPosition + 1;
    		}
    		
    	}
    	
    	log.info("propPosition " + propPosition);
    	
    	// The card's number is its slot in the target group, equal to the count of cards already
    	// there: a group holding 2 cards gives index 2, and an empty or missing group gives 0.
    	List<PlayerCardBean> propSet = PlayerCardService.findPropertyByPropertyPosition(position, propPosition);
		
		if(propSet != null){
			index = propSet.size();
			// Only the lookup's result list is emptied; the stored cards are not changed.
			propSet.clear();
		}
    	
		// The original bean, not a clone, is saved here, so the caller's object ends up with the
		// new owner, slot, group and colour key.
		pcb.setPlayerPosition(position);
		pcb.setNumber(index);
		pcb.setPlayerType(5);
		pcb.setPropertyPosition(propPosition);
		// Non-colour cards save 0 here, because propColorKey keeps its initial value outside the
		// colour case.
		pcb.setCardSelectedKey(propColorKey);
		
		PlayerCardService.updatePlayerCard(pcb);
		
    	countFullProp = PlayerCardService.countFullSetProperties(position);
        
		log.info(" countFullProp " + countFullProp);
		
		log.info("SaveKey " + SaveSharedPreference.getPrefNewSaveKey(activity));
		
        // Three or more complete groups make this player the winner, and the save file name is
        // switched to the new save key before the winner is recorded.
        if(countFullProp >= 3){
            SaveSharedPreference.setShareFileName(activity, SaveSharedPreference.getPrefNewSaveKey(activity));
            log.info("Congratulations, win!!!");
            Constant.monopolyTableScreen.setWhoWin(position);	
            
    		// When action option 176 holds a pending JSON array, the win ends that pending
    		// wildcard step. The selected key is appended and the array is sent; options 175 and
    		// 176 are then cleared, along with any showcase, popup and timer.
    		Object object = Constant.gameMethod.getActionOption(176);
    		if(object != null){
    			try {
    	    		JSONArray jsonArray = new JSONArray((String)object);
    	    		Constant.gameMethod.dismissAlertChooseWildcardDialog();
    	    		try {
    	    			// The inner try only covers adding the selected key, so a failure there is
    	    			// logged and the message is still sent without it.
    	    			jsonArray.put(new JSONObject().put("sync_slct_key", pcb.getCardSelectedKey()));
    	    		} catch (JSONException e) {
    	    			log.error("JSONException", e.getMessage());
    	    			e.printStackTrace();
    	    		}
    	    		Constant.gameMethod.sendMessage(jsonArray, 1, null);
    	    		// PROCEED_WILDCARD is raised before the options are deleted, so code reading
    	    		// that flag sees the step as done even though the action options are gone.
    	    		Constant.PROCEED_WILDCARD = 1;
    	    		Constant.gameMethod.deleteActionOption(175);
    				Constant.gameMethod.deleteActionOption(176);
    				if(Constant.gameMethod.getShowcaseView() != null && Constant.gameMethod.getShowcaseView().isShowing()){
    					Constant.gameMethod.getShowcaseView().hide();
    					Constant.gameMethod.getShowcaseView().destroyDrawingCache();
    					Constant.gameMethod.setShowcaseView(null);
    				}
    				// remember hide the popupwindow
    				Constant.gameMethod.dismissPopupWindow();
    				Constant.gameMethod.cancelTimer();
    			} catch (JSONException e) {
    				log.error("JSONException", e.getMessage());
    				e.printStackTrace();
    			}
    		}
        }
        
        // setMap was cleared after the earlier redraw; it is refilled here so the redraw shows the
        // card in its new group.
        setMap =  fillPropMap(position);
        
        refreshPlayerProperty(position, setMap);
        
        // Whether the card's group is now full decides if the one-time hints below still apply.
        boolean isFullSet = PlayerCardService.findPropertyIsFullSet(position, propPosition);
        
        // First wild-card placement into a non-full group by local player 1, for a type-5 card
        // whose type key is not 8: the card key and group number are stored as a two-element JSON
        // string array. The first-time flag is then cleared so this happens once.
        if(position == 1 && !isFullSet && SaveSharedPreference.getIsFirstWildPropProperty(activity.getApplicationContext())
        		&& SaveSharedPreference.getWildPropProperty(activity.getApplicationContext()) == null
        		&& pcb.getCardType() == 5 && pcb.getCardTypeKey() != 8){
        	
            String[] s = new String[2];
            s[0] = String.valueOf(pcb.getCardKey());
            s[1] = String.valueOf(propPosition);
            String mySet = Constant.monopolyTableScreen.getGson().toJson(s);
        	SaveSharedPreference.setWildPropProperty(activity.getApplicationContext(), mySet);
        	SaveSharedPreference.setFirstWildPropProperty(activity.getApplicationContext(), false);

        }
        
        // Action option 100 holds the turn state; an action key above 0 is needed below before any
        // hint is shown.
        ActionOptionBean beanTurn = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
        
        // A stored wild-card hint is shown only on player 1's own turn. The stored group number is
        // used as the child index in player 1's property layout.
        if(position == 1 && Constant.monopolyTableScreen.isYourTurn() && SaveSharedPreference.getWildPropProperty(activity.getApplicationContext()) != null && beanTurn != null && beanTurn.getActionKey() > 0){
        	
        	log.info("<<<====Constant.monopolyTableScreen.getP1Property1Layout()===>" + Constant.monopolyTableScreen.getP1PropertyLayout().getChildCount());
        	
        		String mySet = SaveSharedPreference.getWildPropProperty(activity.getApplicationContext());
        		Type listType = new TypeToken<String[]>() {}.getType();
        		String[] s = Constant.monopolyTableScreen.getGson().fromJson(mySet, listType);
    			// The hint is used only if the stored card is still player 1's card of type 5 and
    			// not type key 8; otherwise the stored value is left in place.
    			PlayerCardBean b = PlayerCardService.findPlayerCard(Integer.valueOf(s[0]), position, 5);
        		if(b != null && b.getCardType() == 5 && b.getCardTypeKey() != 8){
        			View view = Constant.monopolyTableScreen.getP1PropertyLayout().getChildAt(Integer.valueOf(s[1]));
        			if(view != null){
        				log.info("<<=== view " + view + " ===>>");

        				// The target view is made fully opaque so the showcase highlights it
        				// clearly.
        				Constant.setAlpha(1.0f, view);
                        new ShowcaseView.Builder(activity)
                                .setTarget(new ViewTarget(view))
                                .setStyle(R.style.CustomShowcaseTheme)
                                .setContentTitle("Choose the colour of Wild Card Property")
                                .setContentText("Tap wild card property and swing two fingers up and down to rotate")
                                .setContentTextPaint(paint)
                                .hideOnTouchOutside()
                                .build();

        			}

        			// Once shown, or once its view is missing, the stored hint is cleared, so it
        			// never appears twice.
        			SaveSharedPreference.setWildPropProperty(activity.getApplicationContext(), null);
        		}

        }
        
        // Same pattern for the stored multi-property hint (type key 8). Unlike the wild-card hint,
        // the preference is cleared even when the stored card no longer matches.
        if(position == 1 && Constant.monopolyTableScreen.isYourTurn() && SaveSharedPreference.getMultiProperty(activity.getApplicationContext()) != null && beanTurn != null && beanTurn.getActionKey() > 0 && !isFullSet){
        	
    		String mySet = SaveSharedPreference.getMultiProperty(activity.getApplicationContext());
    		Type listType = new TypeToken<String[]>() {}.getType();
    		String[] s = Constant.monopolyTableScreen.getGson().fromJson(mySet, listType);
			PlayerCardBean b = PlayerCardService.findPlayerCard(Integer.valueOf(s[0]), position, 5);
    		if(b != null && b.getCardType() == 5 && b.getCardTypeKey() == 8){
    			View view = Constant.monopolyTableScreen.getP1PropertyLayout().getChildAt(Integer.valueOf(s[1]));
    			if(view != null){
    				Constant.setAlpha(1.0f, view);
                    new ShowcaseView.Builder(activity)
                            .setTarget(new ViewTarget(view))
                            .setStyle(R.style.CustomShowcaseTheme)
                            .setContentTitle("Multicolor Property")
                            .setContentText("Tap Multicolor Property card to move to another group set of property")
                            .setContentTextPaint(paint)
                            .hideOnTouchOutside()
                            .build();
    			}
    		}
    		SaveSharedPreference.setMultiProperty(activity.getApplicationContext(), null);
        }
        
		// Constant.isWin makes the congratulation toast appear once per game, even though every
		// placement checks getWhoWin again. If the winner is not an active player, an empty
		// message is passed to the toast.
		if(Constant.monopolyTableScreen.getWhoWin() > 0 && !Constant.isWin){
			StringBuilder sb = new StringBuilder();
			Player p = PlayerService.findActivePlayer(Constant.monopolyTableScreen.getWhoWin());
			if(p != null)
				sb.append("<b>").append("Congratulations to ").append(p.get_name()).append("!!!").append("</b>");
			Constant.gameMethod.customToastTurn(sb.toString(), null, 2);
			sb.delete(0, sb.length());
			
			Constant.isWin = true;
		}
        
		setMap.clear();	

    }

    /**
     * Applies a remote move that places several cards at once. Element 0 is skipped; the rest
     * supply the action count, the mover's address and the card keys. It returns false when the
     * address is missing, no player has it, or the JSON cannot be read.
     */
    public boolean processPropertyLoop(JSONArray jsonArray){
        // Locking on the application context puts this in line with the other process methods and
        // the rotation listener, which use the same lock.
        synchronized (activity.getApplicationContext()) {
            boolean isValid = true;
            String updateCount = null;
            String updateAddress = null;
            int[] array = null;
            try {
                // Each element is checked for every known key, so one element may carry several
                // fields, and a later element overrides an earlier value.
                for (int i = 1; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_c_act")) {
                        updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);

                    }
                    if (jobj.has("sync_who")) {
                        updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);
                    }
                    if (jobj.has("sync_prop_loop")) {
                        array = handlePropLoop(jobj);
                    }


                }

                // The turn state (action option 100) and the "Move: n" label are updated only when
                // both the address and the count arrived. Integer.parseInt throws if the count is
                // not numeric.
                if (updateAddress != null && updateCount != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Move: ").append(updateCount);
                    ActionOptionBean bean = Constant.gameMethod.getTurnAction(100);
                    if (bean != null) {
                        log.info("who turn now " + bean.getActionValue() + " update turn count " + updateAddress);
                    }
                    // A clone is stored so later changes to bean1 do not reach the saved option.
                    ActionOptionBean bean1 = new ActionOptionBean(100, updateAddress, Integer.parseInt(updateCount));
                    Constant.gameMethod.setActionOption(bean1.clone());
                    Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
                    sb.delete(0, sb.length());

                }
                int position = -1;
                if (updateAddress != null) {
                    Player player = PlayerService.findPlayer(updateAddress);
                    if (player != null)
                        position = player.getIndexPosition();
                    // Index position -1 means no player matched the address, and the whole message
                    // is then rejected.
                    if (position > -1) {
                        if (array != null) {
                            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                            // Each key is placed separately through setPlayerProperty, with a
                            // clone so the stored bean is only changed through updatePlayerCard.
                            // Keys with no stored card are skipped.
                            for (Integer key : array) {
                                PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey(key);
                                if (pcb != null)
                                    setPlayerProperty((PlayerCardBean) pcb.clone(), position);
                            }
                        }
                    } else
                        isValid = false;
                } else
                    isValid = false;
            } catch (JSONException e) {
                e.printStackTrace();
                isValid = false;
            }

            return isValid;
        }
    }

    /**
     * Reads the sync_prop_loop field, a JSON text of an int array such as "[12,40]", into an
     * int[]. It returns null when the field is absent or unreadable.
     */
    private int[] handlePropLoop(JSONObject jo){
        // Lenient Gson also accepts loosely formatted arrays; the date format plays no part in
        // reading an int array.
        GsonBuilder gbuilder = new GsonBuilder().setLenient();
        gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
        Gson gson = gbuilder.create();
        String update = null;
        int[] arrayList = null;
        if(jo.has("sync_prop_loop")){
            try {
                update = jo.getString("sync_prop_loop");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(update != null){
                JsonReader reader = new JsonReader(new StringReader(update));
                reader.setLenient(true);
                Type listType = new TypeToken<int[]>() {}.getType();
                arrayList = gson.fromJson(reader, listType);
            }
        }
        return arrayList;
    }

    /**
     * Builds the card image for a player and hands it to the game layout as group noProp. The
     * image builder must run first, because it also selects which player layout getLyProperty
     * returns.
     */
    private void addPositionProperty(PlayerCardBean pcb, int noProp, int position){
    	
		ImageView iv = addImagePositionProperty(pcb, position);
	    iv.setScaleType(ImageView.ScaleType.FIT_XY);
	    iv.setAdjustViewBounds(true);

	    // add the ImageView to the layout
		if(Constant.monopolyTableScreen.getLyProperty() == null){
			// No layout selected, e.g. a position outside 1 to 5 before any layout was ever set;
			// the image is then dropped and only logged.
			log.error("lyProperty is null");
		}else{
	        Constant.gameLayout.layoutProperties(Constant.monopolyTableScreen.getLyProperty(), noProp, iv, position);
		}
    	
    }
    
    /**
     * Creates the card's image view, rotated 180 degrees when a type-5 card below key 105 shows a
     * colour other than its default. As a side effect it points lyProperty at the property layout
     * of the given player (1 to 5).
     */
    private ImageView addImagePositionProperty(PlayerCardBean pcb, int position) {
        int degree = 0;
        // Example: a type-5 card with key 30, selected key 7 and default key 4 gets degree 180;
        // with selected key 4 it keeps 0. Keys of 105 and above are never rotated.
        if(pcb.getCardKey() < 105 && pcb.getCardType() == 5){
	        CardBean cb = CardService.findCard(pcb.getCardKey());
	        if(cb != null){
	        	int defaultSelectedKey = cb.getCardTypeBean().getDefaultKey();
		        if(pcb.getCardSelectedKey() != defaultSelectedKey){
		        	degree = 180;
		        }
		        // The looked-up CardBean is cleared after reading its default key, so it is not
		        // used again.
		        cb.clear();
	        }
        } 
        
        ImageView iv = new ImageView(activity.getApplicationContext());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
	    iv.setAdjustViewBounds(true);
        
	    // The drawer is closed when another player's area (position above 1) is drawn.
	    if(position > 1){
            // Close the drawer
            Constant.monopolyTableScreen.getDrawer().closeDrawer(Gravity.START);
	    }
	    
	    // The returned view replaces iv, and the last argument 2 is passed through to
	    // setImageBitmap as it stands.
	    iv = Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), degree, 2);
	    iv.invalidate();
        
        // Positions outside 1 to 5 leave lyProperty pointing at whatever layout was selected
        // before.
        switch (position){
		case 1: Constant.monopolyTableScreen.setLyProperty(Constant.monopolyTableScreen.getP1PropertyLayout());
			break;
		case 2: Constant.monopolyTableScreen.setLyProperty(Constant.monopolyTableScreen.getP2PropertyLayout());
			break;
		case 3: Constant.monopolyTableScreen.setLyProperty(Constant.monopolyTableScreen.getP3PropertyLayout());
			break;
		case 4: Constant.monopolyTableScreen.setLyProperty(Constant.monopolyTableScreen.getP4PropertyLayout());
			break;
		case 5: Constant.monopolyTableScreen.setLyProperty(Constant.monopolyTableScreen.getP5PropertyLayout());
			break;
        }

     
        return iv;
    }

    /**
     * Moves a card into an existing group existPropP of the player at position, taking on that
     * group's colour key. It returns false and changes nothing only when a type-5, type-key-8 card
     * targets a full group. Hand moves, redraws, the hint preferences and the win check all follow
     * on success.
     */
    public boolean setPlayerPropertyMultiColor(int position, PlayerCardBean pcb, int existPropP, boolean isHand){
    	log.info("<<<====setPlayerPropertyMultiColor===> key " + pcb.getCardKey() +" player position " + position + " existPropP " + existPropP);
        boolean isValid = true;
    	int index = 0;
    	int selectedKey = 0;
        // Rejection needs all three: card type 5, type key 8 and a full target group. In every
        // other case the move goes ahead.
        if(pcb.getCardType() == 5 &&
        		pcb.getCardTypeKey() == 8 &&
        		PlayerCardService.findPropertyIsFullSet(position, existPropP)){
        	log.error("not allowed to add to full set property");
            isValid = false;
        }else{

        	// The slot number is the group's current size, and the colour is copied from the
        	// group's first card. If the lookup gives an empty non-null list, get(0) throws.
        	List<PlayerCardBean> propSet = PlayerCardService.findPropertyByPropertyPosition(position, existPropP);
        	if(propSet != null){
        		index = propSet.size();
        		log.info("index " + index);
        		log.info("existPropP " + existPropP);
        		selectedKey = propSet.get(0).getCardSelectedKey();
        		log.info("selectedKey " + selectedKey);
        		propSet.clear();
        	}

        	// A card played from the hand is taken out of the hand before it is saved as property;
        	// the hand layout is redrawn only after the save.
        	if(isHand){
        		HandRules handRules =  new HandRules(activity);
        		handRules.moveHandCard(position, pcb.getCardKey());
        	}
        	
	    	// The previous owner is read before setPlayerPosition overwrites it.
	    	int playerPositionBefore = pcb.getPlayerPosition();
			pcb.setPlayerPosition(position);
			pcb.setNumber(index);
			pcb.setPlayerType(5);
			pcb.setPropertyPosition(existPropP);
			pcb.setCardSelectedKey(selectedKey);
			
			PlayerCardService.updatePlayerCard(pcb);
			
			if(isHand){
				HandRules handRules =  new HandRules(activity);
		        handRules.refreshHandLayout(position);
			}
			
	        // Compaction can renumber the target group, e.g. groups [0, 2, 3] become [0, 1, 2], so
	        // the card's group is read back from the store before it is used again.
	        recyclePropPosition(PlayerCardService.findProperties(position));
	        existPropP = PlayerCardService.findPlayerCardByKey(pcb.getCardKey()).getPropertyPosition();

	    	// The previous owner's area is only redrawn here, not compacted, and only when the
	    	// card came from another player.
	    	if(playerPositionBefore > 0 && position != playerPositionBefore){
		        SparseArray<PlayerCardBean> setMap =  fillPropMap(playerPositionBefore);
		        refreshPlayerProperty(playerPositionBefore, setMap);
		        setMap.clear();
	    	}
        
        
	        SparseArray<PlayerCardBean> setMap =  fillPropMap(position);
	        refreshPlayerProperty(position, setMap);
	        setMap.clear();
	    	
	        boolean isFullSet = PlayerCardService.findPropertyIsFullSet(position, existPropP);
	        
	        // When the card whose multi-property hint is stored makes its stored group full, the
	        // hint is dropped and the first-time flag is set back to true, so a later move can set
	        // up the hint again.
	        if(position == 1 && isFullSet && SaveSharedPreference.getMultiProperty(activity.getApplicationContext()) != null){
        		String mySet = SaveSharedPreference.getMultiProperty(activity.getApplicationContext());
        		Type listType = new TypeToken<String[]>() {}.getType();
        		String[] s = Constant.monopolyTableScreen.getGson().fromJson(mySet, listType);
    			PlayerCardBean b = PlayerCardService.findPlayerCard(Integer.valueOf(s[0]), position, 5);
        		if(b != null && b.getCardType() == 5 && b.getCardTypeKey() == 8 &&
        				existPropP == Integer.valueOf(s[1])){
        			SaveSharedPreference.setMultiProperty(activity.getApplicationContext(), null);
        			SaveSharedPreference.setFirstMultiProperty(activity.getApplicationContext(), true);
        			
        		}
	        }
	        
	        // First type-5, type-key-8 placement into a non-full group by player 1: the card key
	        // and group are stored as a JSON string array and the first-time flag is cleared.
	        if(position == 1 && !isFullSet && SaveSharedPreference.getIsFirstMultiProperty(activity.getApplicationContext())
	        		&& SaveSharedPreference.getMultiProperty(activity.getApplicationContext()) == null 
	        		&& pcb.getCardType() == 5 && pcb.getCardTypeKey() == 8){
	        	
	            String[] s = new String[2];
	            s[0] = String.valueOf(pcb.getCardKey());
	            s[1] = String.valueOf(existPropP);
	            String mySet = Constant.monopolyTableScreen.getGson().toJson(s);
	        	SaveSharedPreference.setMultiProperty(activity.getApplicationContext(), mySet);
	        	SaveSharedPreference.setFirstMultiProperty(activity.getApplicationContext(), false);
	
	        }
	        
	        ActionOptionBean beanTurn = (ActionOptionBean) Constant.gameMethod.getActionOption(100);
	        
	        // The stored hint is shown only on player 1's own turn, with a positive action key,
	        // while the group is still not full. The stored group number is used as the child
	        // index of player 1's layout, and the preference is cleared afterwards in every case.
	        if(position == 1 && Constant.monopolyTableScreen.isYourTurn() && SaveSharedPreference.getMultiProperty(activity.getApplicationContext()) != null && beanTurn != null && beanTurn.getActionKey() > 0 && !isFullSet){
	        	
	    		String mySet = SaveSharedPreference.getMultiProperty(activity.getApplicationContext());
	    		Type listType = new TypeToken<String[]>() {}.getType();
	    		String[] s = Constant.monopolyTableScreen.getGson().fromJson(mySet, listType);
				PlayerCardBean b = PlayerCardService.findPlayerCard(Integer.valueOf(s[0]), position, 5);
	    		if(b != null && b.getCardType() == 5 && b.getCardTypeKey() == 8){
	    			View view = Constant.monopolyTableScreen.getP1PropertyLayout().getChildAt(Integer.valueOf(s[1]));
	    			if(view != null){
	    				Constant.setAlpha(1.0f, view);
	                    new ShowcaseView.Builder(activity)
	                            .setTarget(new ViewTarget(view))
	                            .setStyle(R.style.CustomShowcaseTheme)
	                            .setContentTitle("Multicolor Property")
	                            .setContentText("Tap multicolor property card to move to another group set of property")
	                            .setContentTextPaint(paint)
	                            .hideOnTouchOutside()
	                            .build();
	    			}
	    		}
	    		SaveSharedPreference.setMultiProperty(activity.getApplicationContext(), null);
	        }
	        
	        int countFullProp = PlayerCardService.countFullSetProperties(position);
	        
			log.info(" countFullProp " + countFullProp);
	    	
			log.info("SaveKey " + SaveSharedPreference.getPrefNewSaveKey(activity));
			
	        // Three full groups record this player as winner, but unlike setPlayerProperty no
	        // pending wildcard message is sent here.
	        if(countFullProp >= 3){
	            SaveSharedPreference.setShareFileName(activity, SaveSharedPreference.getPrefNewSaveKey(activity));
	            log.info("Congratulations, win!!!");
	            Constant.monopolyTableScreen.setWhoWin(position);	            
	        }
        
	        // Any open card popup is closed after a successful multi-colour move.
	        Constant.gameMethod.dismissPopupWindow();
	        
			if(Constant.monopolyTableScreen.getWhoWin() > 0 && !Constant.isWin){
				StringBuilder sb = new StringBuilder();
				Player p = PlayerService.findActivePlayer(Constant.monopolyTableScreen.getWhoWin());
				if(p != null)
					sb.append("<b>").append("Congratulations to ").append(p.get_name()).append("!!!").append("</b>");
				Constant.gameMethod.customToastTurn(sb.toString(), null, 2);
				sb.delete(0, sb.length());
				
				Constant.isWin = true;
			}
			
		
        }
		
		return isValid;

        
    }
    
    /**
     * Renumbers the groups in a player's card list so they run 0, 1, 2 without gaps, saving only
     * the cards whose number changes. Example: after sorting, positions [0, 0, 2, 5, 5] become [0,
     * 0, 1, 2, 2], so 3 cards are saved. A null or empty list does nothing.
     */
    private void recyclePropPosition(List<PlayerCardBean> list){
    	if(list != null && list.size() > 0){
    		// Sort mode 2 must bring cards of one group together, since a new count is started
    		// each time the position differs from the previous card's.
    		Constant.sortListPlayerCardBean(list, 2, true);
    		int propPosition = -1;
    		int count = -1;
    		for (int i = 0 ; i < list.size() ; i++)	 {
    			if(propPosition != list.get(i).getPropertyPosition()){
    				propPosition = list.get(i).getPropertyPosition();
    				count ++;
    			}
    	
    			if(count != propPosition){
    				list.get(i).setPropertyPosition(count);
    				log.info("update CardKey " + list.get(i).getCardKey() + " PropertyPosition " + list.get(i).getPropertyPosition());
    		    	PlayerCardService.updatePlayerCard(list.get(i));
    			}

			}
    	
    	}
    }
    
    /**
     * Used during a payment: for each card in action option 169 it records who pays, and saves
     * cards paid by 1 with player type 7. It then compacts and redraws player 1's property area.
     */
    void removePropertyLayoutForPayment(){
		Object object = Constant.gameMethod.getActionOption(169);
		if(object != null){
			PlayerCardBean b;
    		@SuppressWarnings("unchecked")
			List<ActionOptionBean> list = (List<ActionOptionBean>) object;
    		for(ActionOptionBean ab : list){
    			b = PlayerCardService.findPlayerCardByKey(ab.getActionKey());
    			// A card with no stored bean causes a NullPointerException here; parseInt throws
    			// on a non-numeric value.
    			b.setPaymentBy(Integer.parseInt(ab.getActionValue()));
    			
    			// Only cards paid by 1 are saved; for other cards the paymentBy change stays on
    			// the loaded bean alone.
    			if(b.getPaymentBy() == 1){
    				b.setPlayerType(7);
            		PlayerCardService.updatePlayerCard((PlayerCardBean) b.clone());
        		}
    			
    		}
		}
		recyclePropPosition(PlayerCardService.findProperties(1));
		// A fresh PropertyRules instance fills the map, which gives the same result as this
		// instance's fillPropMap, since that method reads only PlayerCardService.
		PropertyRules pr = new PropertyRules(activity);
		SparseArray<PlayerCardBean> tampung2 = pr.fillPropMap(1);
		refreshPlayerProperty(1, tampung2);
		tampung2.clear();
    }
    
    /**
     * Draws every card in setMap into the player's layout, ordered by sort mode 2, with each
     * card's own group number as the slot. An empty map draws nothing, which leaves the area empty
     * after refreshPlayerProperty's clear.
     */
    public void resetProperty(int playerPosition, SparseArray<PlayerCardBean> setMap){
    	log.info("resetProperty setMap.size() " + setMap.size());
		if(setMap.size() > 0){
			List<PlayerCardBean> list = new ArrayList<>();
			for (int i = 0; i < setMap.size(); i++) {
				// Clones keep sorting and drawing from changing the caller's map entries.
				list.add((PlayerCardBean) setMap.valueAt(i).clone());
			}
			Constant.sortListPlayerCardBean(list, 2, true);
			for (PlayerCardBean b : list){
		        addPositionProperty((PlayerCardBean) b.clone(), b.getPropertyPosition(), playerPosition);
			}

		}

    }
    
    /**
     * Clears the player's property layout before redrawing; without the clear, each refresh would
     * add a second copy of every card image.
     */
    private void refreshPlayerProperty(int playerPosition, SparseArray<PlayerCardBean> setMap){
        Constant.gameLayout.clearPropertyLayout(playerPosition);
        resetProperty(playerPosition, setMap);
    }
    
    /**
     * Takes one card, given by key, out of a player's property area: the card index numbers for
     * type 5 are renumbered, the card is marked type 6, the remaining groups are compacted, and
     * the area is redrawn.
     */
    void refreshMovedPropByKey(int position, PlayerCardBean pcb){
    	Constant.gameMethod.recyclePlayerCardIndexNo(position, 5, (PlayerCardBean) pcb.clone());
        SparseArray<PlayerCardBean> setMap =  fillPropMap(position);
        // removePropMap also saves the changes, so the store and the layout agree after the
        // redraw.
        setMap = removePropMap(setMap, position, pcb.getCardKey());
        refreshPlayerProperty(position, setMap);
        setMap.clear();
    }
    
    /**
     * Drops removeKey from setMap and returns a new map of the remaining cards with group numbers
     * renumbered 0, 1, 2 and saved. An empty input map gives an empty result, with nothing saved.
     */
    private SparseArray<PlayerCardBean> removePropMap(SparseArray<PlayerCardBean> setMap, int playerPosition, int removeKey){

    	SparseArray<PlayerCardBean> setMapResult = new SparseArray<>();
    	log.info("setMap.size() " + setMap.size() + "removeKey " + removeKey + "playerPosition " + playerPosition);
    	if(setMap.size() > 0){
    		// Stored cards are walked instead of the map: the removed key is saved with player
    		// type 6, and every other card already in the map is replaced with a fresh clone of
    		// its stored state.
    		List<PlayerCardBean> setList = PlayerCardService.findProperties(playerPosition);
    		for (PlayerCardBean b : setList) {
    			if(b.getCardKey() == removeKey){
    			   	log.info("removeKey " + removeKey +" playerPosition " + playerPosition);
    				b.setPlayerType(6);
    				PlayerCardService.updatePlayerCard((PlayerCardBean) b.clone());
    				setMap.remove(b.getCardKey());
    			}else{
    				// The loop breaks right after remove and put, because those calls change the
    				// SparseArray that is being indexed.
    				for (int i = 0; i < setMap.size(); i++) {
						if(setMap.keyAt(i) == b.getCardKey()){
	        				setMap.remove(b.getCardKey());
	    			    	log.info("addKey " + b.getCardKey() + " PropertyPosition " + b.getPropertyPosition() );
	    					setMap.put(b.getCardKey(), (PlayerCardBean) b.clone()); 
	    					break;
						}
					}
    				   
    			}
    		}

    		// Same gap-free renumbering as recyclePropPosition, except each card is saved whether
    		// or not its number changed. Example: groups [1, 1, 3] become [0, 0, 1].
    		if(setMap.size() > 0){
    			List<PlayerCardBean> list = new ArrayList<>();
    			for (int i = 0; i < setMap.size(); i++) {
    				list.add((PlayerCardBean) setMap.valueAt(i).clone());
    			}
    			Constant.sortListPlayerCardBean(list, 2, true);
    			int propPosition = -1;
    			int propPos = -1;
    			for (int i = 0; i < list.size(); i++){
    				if(propPos != list.get(i).getPropertyPosition()){
    					propPos = list.get(i).getPropertyPosition();
    					propPosition ++;
        			}
    				list.get(i).setPropertyPosition(propPosition);
    				setMapResult.put(list.get(i).getCardKey(), (PlayerCardBean) list.get(i).clone());
    				PlayerCardService.updatePlayerCard((PlayerCardBean) list.get(i).clone());
    			}
    			
    			// The caller's map is emptied; only the returned map holds the cards.
    			setMap.clear();
    		}
    		
    	}	
    	
    	log.info("setMapResult.size: " + setMapResult.size());
    	
    	return setMapResult;
    }
    
    /**
     * Collects house and hotel cards that no longer sit on a valid group and passes each to
     * BankRules.addPlayerOtherMoneyCard. That covers both kinds on groups that are not full, and a
     * hotel on a full group without a house.
     */
    void checkBrokenProp(int playerPosition){
    	
    	log.info("checkBrokenProp playerPosition: " + playerPosition);
		
		List<Integer> nonFullSetPropPosition = PlayerCardService.findNotFullPropertyPosition(playerPosition);
		
		log.info("nonFullSetPropPosition size: " + nonFullSetPropPosition.size());
		
		List<PlayerCardBean> tampungHouseHotel = new ArrayList<>();
		PlayerCardBean house;
		PlayerCardBean hotel;
		// For each non-full group, at most one house and one hotel are collected, since each
		// lookup returns a single bean or null.
		for (int propPosition : nonFullSetPropPosition) {
			house = PlayerCardService.findPropertyBeanWithHouse(playerPosition, propPosition);
			if(house != null) tampungHouseHotel.add((PlayerCardBean) house.clone());
			hotel = PlayerCardService.findPropertyBeanWithHotel(playerPosition, propPosition);
			if(hotel != null) tampungHouseHotel.add((PlayerCardBean) hotel.clone());
		}
		
		List<Integer> fullSetPropPosition = PlayerCardService.findFullPropertyPosition(playerPosition);
		
		// On full groups only a hotel without a house is taken; a house alone, or a house with a
		// hotel, stays.
		for (int propPosition : fullSetPropPosition) {
			house = PlayerCardService.findPropertyBeanWithHouse(playerPosition, propPosition);
			hotel = PlayerCardService.findPropertyBeanWithHotel(playerPosition, propPosition);
			if(house == null && hotel != null)
			tampungHouseHotel.add((PlayerCardBean) hotel.clone());
		}
		
		log.info("nonFullSetPropPosition tampungHouseHotel size: " + tampungHouseHotel.size());
		
		BankRules bankRules = new BankRules(activity);
		for (PlayerCardBean playerCardBean : tampungHouseHotel) {
			bankRules.addPlayerOtherMoneyCard((PlayerCardBean) playerCardBean.clone());
		}
    	
    }
    
    /**
     * Moves every card that PlayerCardService.findPlayerCard returns for fromPlayerPosition with
     * player type 6 into one new group of the target player, then redraws the target and checks
     * for a win. The group number is worked out once, so all moved cards share it.
     */
    public void addPlayerFullProperty(int fromPlayerPosition, int toPlayerPosition){
    	
    	log.info("<<<====addPlayerFullProperty===> fromPlayerPosition " + fromPlayerPosition + " toPlayerPosition " + toPlayerPosition );
    	
		List<PlayerCardBean> fullPropList = PlayerCardService.findPlayerCard(fromPlayerPosition, 6);
		
		int propPosition;
		// Example: a target whose highest group is 3 receives the cards as group 4; a target with
		// no groups receives them as group 0.
		int lastPropPosition = PlayerCardService.findLastPropertyPosition(toPlayerPosition);
		if(lastPropPosition == -1){
			propPosition = 0;
		}else{
			propPosition = lastPropPosition + 1;
		}
		
		if(fullPropList != null && fullPropList.size() > 0){
			// Each card keeps its old slot number, since setNumber is not called here.
			for(PlayerCardBean pcb : fullPropList){
				pcb.setPlayerPosition(toPlayerPosition);
				pcb.setPlayerType(5);
				pcb.setPropertyPosition(propPosition);
				PlayerCardService.updatePlayerCard(pcb);
			}
		}
		
	    // Only the target player is redrawn; the source player's layout is not refreshed by this
	    // method.
	    SparseArray<PlayerCardBean> setMap =  fillPropMap(toPlayerPosition);
        refreshPlayerProperty(toPlayerPosition, setMap);
        
        int countFullProp = PlayerCardService.countFullSetProperties(toPlayerPosition);
        
		log.info(" countFullProp " + countFullProp);
		
		log.info("SaveKey " + SaveSharedPreference.getPrefNewSaveKey(activity));
		
        if(countFullProp >= 3){
            SaveSharedPreference.setShareFileName(activity, SaveSharedPreference.getPrefNewSaveKey(activity));
            log.info("Congratulations, win!!!");
            Constant.monopolyTableScreen.setWhoWin(toPlayerPosition);	            
        }
        
		if(Constant.monopolyTableScreen.getWhoWin() > 0 && !Constant.isWin){
			StringBuilder sb = new StringBuilder();
			Player p = PlayerService.findActivePlayer(Constant.monopolyTableScreen.getWhoWin());
			if(p != null)
				sb.append("<b>").append("Congratulations to ").append(p.get_name()).append("!!!").append("</b>");
			Constant.gameMethod.customToastTurn(sb.toString(), null, 2);
			sb.delete(0, sb.length());
			
			Constant.isWin = true;
		}
        
		setMap.clear();
    }
    
    /**
     * Applies a remote full-set transfer. sync_who and sync_who_pay name two players, and the
     * cards move from the sync_who_pay player to the sync_who player, because of the argument
     * order passed to addPlayerFullProperty. It returns false if either player is unknown or the
     * JSON fails.
     */
    public boolean processAddFullProperty(JSONArray jsonArray){

        synchronized(activity.getApplicationContext()){
            boolean isValid = true;
            JSONObject jobj;
            String toWhoAddress = null;
            String fromWhoAddress = null;
            try {

                for(int i = 1 ; i < jsonArray.length() ; i++){
                    jobj = jsonArray.getJSONObject(i);
                    if(jobj.has("sync_who")){
                        fromWhoAddress  = Constant.gameMethod.handleUpdateAddress(jobj);
                    }

                    // A new PaymentRules object is built for each element that carries the field.
                    if(jobj.has("sync_who_pay")){
                        PaymentRules paymentRules = new PaymentRules(activity);
                        toWhoAddress = paymentRules.handleActionWhoPay(jobj);
                    }
                    // The action count is handed to gameMethod, but unlike the other process
                    // methods the turn option and the move label are not updated here.
                    if (jobj.has("sync_c_act")) {
                        Constant.gameMethod.handleUpdateCountAction(jobj);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                isValid = false;
            }


            // The player lookups run even after a JSONException, so a partly read message can
            // still move cards while false is returned.
            Player toPlayer = PlayerService.findPlayer(toWhoAddress);
            Player fromPlayer = PlayerService.findPlayer(fromWhoAddress);

            if(toPlayer != null
                    && fromPlayer != null){
                addPlayerFullProperty(toPlayer.getIndexPosition(), fromPlayer.getIndexPosition());
            }else{
                isValid = false;
            }


            return isValid;
        }
    }
    
    /**
     * Copies the player's stored property cards into a map keyed by card key. Each value is a
     * clone, so callers may change or clear the map freely. No cards give an empty map, never
     * null.
     */
    public SparseArray<PlayerCardBean> fillPropMap(int playerPosition){
        SparseArray<PlayerCardBean> setMap =  new SparseArray<>();
		List<PlayerCardBean> setList = PlayerCardService.findProperties(playerPosition);
		if(setList != null && setList.size() > 0){
			for (PlayerCardBean b : setList) {
				setMap.put(b.getCardKey(), (PlayerCardBean) b.clone());
			}
		}

	    return setMap;
    }
    
    /**
     * Groups the player's cards by group number into lists. A new list starts whenever the
     * position differs from the previous card's, so cards of one group must arrive one after
     * another from findProperties.
     */
    private SparseArray<List<PlayerCardBean>> fillPropPositionMap(int playerPosition){
        SparseArray<List<PlayerCardBean>> setMap =  new SparseArray<>();
		List<PlayerCardBean> setList = PlayerCardService.findProperties(playerPosition);
		List<PlayerCardBean> tampung = new ArrayList<>();
		int tmpPropPosition = -1;
		if(setList != null && setList.size() > 0){
			for (PlayerCardBean b : setList) {
				if(tmpPropPosition != b.getPropertyPosition()){
					tampung = new ArrayList<>();
					tmpPropPosition = b.getPropertyPosition();
				}
				tampung.add((PlayerCardBean) b.clone());
				// put runs for every card but stores the same list object for a run, so each group
				// ends up with all its cards.
				setMap.put(b.getPropertyPosition(), tampung);
			}
		}

		log.info("setMap.size() " + setMap.size());
		
	    return setMap;
    }
    
    /**
     * Takes a whole group out of a player's area: the group's keys are captured, later groups are
     * shifted down by one, the captured cards are marked type 6, and the rest are renumbered and
     * redrawn.
     */
    public void refreshMovedPropByPropPosition(int position, int propPosition){
	    List<PlayerCardBean> listOfRemoved = PlayerCardService.findPropertyByPropertyPosition(position, propPosition);
	    List<Integer> listOfRemovedKeys = new ArrayList<>();
	    // Keys are taken before the shift, because afterwards the next group shares propPosition
	    // and could no longer be told apart by position.
	    while (!listOfRemoved.isEmpty()){
	    	PlayerCardBean b = listOfRemoved.remove(0);
	    	listOfRemovedKeys.add(b.getCardKey());
	    }
	    SparseArray<List<Integer>> removeMap = new SparseArray<>();
	    removeMap.put(propPosition, listOfRemovedKeys);
	    // After this shift, the map built next holds both the removed cards and the shifted-down
	    // group under propPosition, and only the captured keys are dropped from it.
	    updateListPlayerPropSet(position, propPosition);
	    SparseArray<List<PlayerCardBean>> setMap =  fillPropPositionMap(position);
	    SparseArray<PlayerCardBean> setMap2 = removePropPositionMap(setMap, removeMap);
	    refreshPlayerProperty(position, setMap2);
	    setMap.clear();
	    setMap2.clear();
	}
	
	/**
	 * Lowers by one the group number of every card from the first one found at propPosition+1
	 * onward, in sort-mode-1 order. Example: removing group 2 from groups 0 to 4, with cards
	 * ordered by group, turns 3 and 4 into 2 and 3.
	 */
	private void updateListPlayerPropSet(int playerPosition, int propPosition){
		boolean shifting = false;
		log.info("propPosition " + propPosition);
		List<PlayerCardBean> cList = PlayerCardService.findProperties(playerPosition);
		if (cList != null) {
			Constant.sortListPlayerCardBean(cList, 1, true);
			for (PlayerCardBean card : cList) {
				// Once the first card of the next group is met, shifting stays on, so each later
				// card in the sorted list is also lowered, whatever its group.
				if (card.getPropertyPosition() == propPosition + 1) {
					shifting = true;
					PlayerCardBean pcb = (PlayerCardBean) card.clone();
					pcb.setPropertyPosition(card.getPropertyPosition() - 1);
					PlayerCardService.updatePlayerCard(pcb);
				} else if (shifting) {
					PlayerCardBean pcb = (PlayerCardBean) card.clone();
					pcb.setPropertyPosition(card.getPropertyPosition() - 1);
					PlayerCardService.updatePlayerCard(pcb);
				}
			}
		}
	}
	
    /**
     * For each group in listOfRemoved, it saves the listed cards with player type 6 and keeps the
     * rest under that group. It then renumbers all groups gap-free, saves the changed cards, and
     * returns the survivors keyed by card key. Both input maps are emptied.
     */
    private SparseArray<PlayerCardBean> removePropPositionMap(SparseArray<List<PlayerCardBean>> setMap, 
    		SparseArray<List<Integer>> listOfRemoved){
    	SparseArray<PlayerCardBean> setMapResult = new SparseArray<>();
    	List<PlayerCardBean> listTemp = new ArrayList<>();
    	for(int k = 0 ; k < listOfRemoved.size() ; k++){
			int removeProP = listOfRemoved.keyAt(k);
			// setMap must hold a list for every group named in listOfRemoved; a missing group
			// gives a null list and the loop below throws.
			List<PlayerCardBean> listP = setMap.get(removeProP);
			List<Integer> listKey = listOfRemoved.get(removeProP);
			SparseArray<PlayerCardBean> tempMap = new SparseArray<>();
			for (PlayerCardBean b : listP) {
				tempMap.put(b.getCardKey(), (PlayerCardBean) b.clone());
			}
			PlayerCardBean tmp;
			for (int key : listKey){
				tmp = tempMap.get(key);
				// Keys not found in the group are ignored; each removed card is saved as a clone
				// with player type 6.
				if(tmp != null){
    				tmp.setPlayerType(6);
    				PlayerCardService.updatePlayerCard((PlayerCardBean) tmp.clone());
	    			tempMap.remove(key);
				}
			}
			PlayerCardBean b;
			if(tempMap.size() > 0){
				for (int i = 0; i < tempMap.size(); i++) {
					b = tempMap.valueAt(i);
					if(b != null)
					listTemp.add((PlayerCardBean) b.clone());
				}	
			}
			
			log.info("removeProP " + removeProP);
        	// The group's old list is replaced by the survivors, or dropped when none are left.
        	setMap.remove(removeProP);
        	if(listTemp.size() > 0)
        	setMap.put(removeProP, listTemp);
		}
    	
    	if(setMap.size() > 0){
    		List<PlayerCardBean> list = new ArrayList<>();
    		for (int i = 0; i < setMap.size(); i++) {
    			List<PlayerCardBean> l = setMap.get(setMap.keyAt(i));
    			for(PlayerCardBean b : l){
    				list.add((PlayerCardBean) b.clone());
    			}
    		}

    		// Renumbering as in recyclePropPosition: after sorting, runs of equal group numbers
    		// get consecutive indexes from 0, and only changed cards are saved, e.g. [0, 2, 2, 4]
    		// becomes [0, 1, 1, 2].
    		Constant.sortListPlayerCardBean(list, 2, true);
    		int propPosition = -1;
    		int count = -1;
    		for (int i = 0 ; i < list.size() ; i++)	 {
    			if(propPosition != list.get(i).getPropertyPosition()){
    				propPosition = list.get(i).getPropertyPosition();
    				count ++;
    			}
    	
    			if(count != propPosition){
    				list.get(i).setPropertyPosition(count);
    				log.info("update CardKey " + list.get(i).getCardKey() + " PropertyPosition " + list.get(i).getPropertyPosition());
    		    	PlayerCardService.updatePlayerCard(list.get(i));
    			}
    			// Every survivor goes into the result, renumbered or not, so the redraw shows all
    			// remaining cards.
    			setMapResult.put(list.get(i).getCardKey(), (PlayerCardBean) list.get(i).clone());
			}

    	}
    	
    	listOfRemoved.clear();
    	setMap.clear();

    	log.info("setMapResult.size() " + setMapResult.size());
    	
    	return setMapResult;
    }
    
    /**
     * Opens dialog 4, with player 1's non-full group numbers, for placing pCard. It warns instead
     * when PlayerCardService.findPlayerCard(1, 5) is empty. If cards exist but every group is
     * full, nothing is shown.
     */
    public void dialogMultiColorWildcard(PlayerCardBean pCard){
        List<PlayerCardBean> cb = PlayerCardService.findPlayerCard(1, 5);
        if(cb.size() > 0){

            List<Integer> listPropPosition = PlayerCardService.findNotFullPropertyPosition(1);
            if(listPropPosition != null && listPropPosition.size() > 0)
                Constant.gameMethod.onCreateDialog(4, listPropPosition, (PlayerCardBean) pCard.clone(), null, false);
        }else{
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen.setDialogMessage("This action is not allowed. No any property available");
            Constant.gameMethod.onCreateDialog(activity, 2, null);
        }
    }

    /**
     * Shows a translucent dialog with a grid of group entries from PopupPropListAdapter, stores it
     * on the table screen, and returns that stored dialog.
     */
    public Dialog setPopupDialogPropList(String titleText, boolean isCancelable, List<Integer> elements, PlayerCardBean pCard, int actionType, boolean isMessy) {

        LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup layout is inflated with the activity's layout_root view as parent, which gives
        // layout parameters to the inflated root.
        View layout = inflater.inflate(R.layout.popup_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));

        TextView title = (TextView) layout.findViewById(R.id.text1);
        title.setText(titleText);

        GridView gridview = (GridView) layout.findViewById(R.id.gridview);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Translucent_NoTitleBar);
        builder.setView(layout);
        Dialog popupdialog = builder.create();
        // The dialog is stored before it is shown, so other code reaching the table screen's popup
        // dialog finds this one.
        Constant.monopolyTableScreen.setPopupDialog(popupdialog);

        PopupPropListAdapter adapter = new PopupPropListAdapter(activity, elements, pCard, actionType, isMessy);

        gridview.setAdapter(adapter);
        Constant.monopolyTableScreen.getPopupDialog().show();
        // Cancelability is set after show(), on the stored instance.
        Constant.monopolyTableScreen.getPopupDialog().setCancelable(isCancelable);

        return Constant.monopolyTableScreen.getPopupDialog();

    }
    
    /**
     * Applies a remote single-card property placement: it reads the count, address, slot, card
     * key, selected key, hand flag and say-no value, then places the card with setPlayerProperty.
     * It returns false if the address, player or card is missing.
     */
    public boolean processProperty(JSONArray jsonArray){

        synchronized(activity.getApplicationContext()){
            boolean isValid = true;
            String updateCount = null;
            String updateAddress = null;
            JSONObject jobj;
            int indexNo = 0, cardKey = 0;
            int selectedKey = 0;
            boolean ishand = false;
            String sayNo = null;
            try {
                for(int i = 1 ; i < jsonArray.length() ; i++){

                    jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_c_act")) {
                        updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);

                    }
                    if(jobj.has("sync_who")){
                        updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);
                    }
                    if(jobj.has("sync_idx")){
                        indexNo  = Constant.gameMethod.handleIndexNumber(jobj);
                    }
                    if(jobj.has("sync_key")){
                        cardKey =  Constant.gameMethod.handleCardKey(jobj);
                    }
                    if(jobj.has("sync_slct_key")){
                        selectedKey = Constant.gameMethod.handleSelectedKey(jobj);
                    }
                    if(jobj.has("sync_is_hand")){
                        HandRules handRules = new HandRules(activity);
                        ishand = handRules.handleIsHand(jobj);
                    }
                    if(jobj.has("sync_no_val")){
                        JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                        sayNo = justSayNoRules.handleActionSayNoValue(jobj);
                    }

                }
            } catch (JSONException e) {
                // Unlike the other process methods, a JSONException here only logs, and the fields
                // read before the error are still applied.
                e.printStackTrace();
            }


            if(updateAddress != null && updateCount != null){
                StringBuilder sb = new StringBuilder();
                sb.append("Move: ").append(updateCount);
                ActionOptionBean bean = Constant.gameMethod.getTurnAction(100);
                if(bean != null){
                    log.info("who turn now " + bean.getActionValue() + " update turn count " + updateAddress);
                }
                ActionOptionBean bean1 = new ActionOptionBean(100, updateAddress, Integer.parseInt(updateCount));
                Constant.gameMethod.setActionOption(bean1.clone());
                Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
                sb.delete(0, sb.length());

            }
            // The move is applied only when the address maps to a known player (index above -1)
            // and the card key to a stored card.
            int position = -1;

            if(updateAddress != null){
                Player player = PlayerService.findPlayer(updateAddress);
                if(player != null)
                    position = player.getIndexPosition();

                if(position > -1){
                    PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey(cardKey);
                    if(pcb != null){
                        // The received colour key and slot are put on the loaded bean before
                        // placement. setPlayerProperty reworks the slot, but for colour cards it
                        // uses this selected key to find matching groups.
                        pcb.setCardSelectedKey(selectedKey);
                        pcb.setNumber(indexNo);
                        // Hand cards are taken out of the hand before placement and the hand is
                        // redrawn after it, the same order as in setPlayerPropertyMultiColor.
                        if(ishand){
                            HandRules handRules =  new HandRules(activity);
                            handRules.moveHandCard(position, cardKey);
                        }
                        Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                        setPlayerProperty((PlayerCardBean) pcb.clone(), position);
                        if(ishand){
                            HandRules handRules =  new HandRules(activity);
                            handRules.refreshHandLayout(position);
                        }

                        // A say-no value that came with the move is passed on after the card is
                        // placed, with the mover's address.
                        if(sayNo != null){
                        	log.debug("<<=== processProperty SYNC_SAY_NO_VALUE ===>> ");
                        	JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                        	justSayNoRules.processSayNoResponse(null, sayNo, updateAddress, null, null);
                        }
                    }else
                        isValid = false;
                }else
                    isValid = false;
            }else
                isValid = false;

            return isValid;
        }
    }
    
    /**
     * Returns the sync_prop_pos value, or 0 when the key is absent or not an int, so a bad value
     * falls back to group 0.
     */
    private int handlePropPosition(JSONObject jo){
    	int propPosition = 0;
    	if(jo.has("sync_prop_pos")){
            try {
            	propPosition = jo.getInt("sync_prop_pos");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	return propPosition;
    }

    /**
     * Adds a large card image to ly for the popup, rotated 180 degrees when a type-5 card below
     * key 105 is not on its default colour. If rotate is set and the card is type 5, a two-finger
     * rotation listener is attached. The bean passed in is returned unchanged.
     */
    private PlayerCardBean getImageSingleViewPropDeal(PlayerCardBean pcb, LinearLayout ly, boolean rotate, String playerAddress){

        synchronized(activity.getApplicationContext()){
            int degree = 0;
            CardBean cardBean = CardService.findCard(pcb.getCardKey());
            // cardBean is read without a null check inside this branch, so a card key with no
            // CardBean throws here.
            if(pcb.getCardKey() < 105 && pcb.getCardType() == 5){
                log.info("SelectedKey " + pcb.getCardSelectedKey() + " DefaultKey " + cardBean.getCardTypeBean().getDefaultKey());
                if(pcb.getCardSelectedKey() == cardBean.getCardTypeBean().getDefaultKey()){
                    degree = 0;
                }else{
                    degree = 180;
                }
            }

            log.info("degree " + degree);

            ImageView iv = new ImageView(activity.getApplicationContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setAdjustViewBounds(true);
            // Mode 1 is passed to setImageBitmap here, where the property layout uses 2.
            Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), degree, 1);

            if(rotate && pcb.getCardType() == 5)
                iv.setOnTouchListener(new RotationListener(){
                    // One-shot flag: only the first rotation gesture on this popup image sends a
                    // change; later gestures do nothing.
                    boolean isTrue = true;
                    @Override
                    public void onRotateView() {
                        synchronized(activity.getApplicationContext()) {
                            // With no connection, the gesture only shows a toast and closes the
                            // popup, and the flag stays set so a later gesture can still try.
                            if(!Constant.gameMethod.isConnected()){
                                Constant.gameMethod.customToast(null, null, null, "Lost Connection. Try again!!!", false);
                                Constant.gameMethod.dismissPopupWindow();
                            }else{
                                if(Constant.gameMethod.getShowcaseView() != null && Constant.gameMethod.getShowcaseView().isShowing()){
                                    Constant.gameMethod.getShowcaseView().hide();
                                    Constant.gameMethod.getShowcaseView().destroyDrawingCache();
                                    Constant.gameMethod.setShowcaseView(null);
                                }

                                if(isTrue){
                                    isTrue = false;

                                    // The stored card is reloaded and given the popup's selected
                                    // key, so the flip below starts from the colour shown in the
                                    // popup.
                                    PlayerCardBean b = PlayerCardService.findPlayerCardByKey(pcb.getCardKey());
                                    if(pcb.getCardSelectedKey() != b.getCardSelectedKey()){
                                        b.setCardSelectedKey(pcb.getCardSelectedKey());
                                    }

                                    CardBean cb = CardService.findCard(b.getCardKey());
                                    // The wildcard map's entries 1 and 2 hold the two colour keys.
                                    // A card not on its default colour flips to entry 1 with
                                    // degree 0, otherwise to entry 2 with degree 180. With no map,
                                    // the key is unchanged and degree 0 is used.
                                    HashMap<Integer, Integer> list = cardBean.getCardTypeBean().getRentWildcardTypeBeanList();
                                    int fdegree = 0;
                                    if(list != null){
                                        if(cb.getCardTypeBean().getDefaultKey() != b.getCardSelectedKey()){
                                            b.setCardSelectedKey(list.get(1));
                                            fdegree = 0;
                                            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                                            log.info("degree " + fdegree + " list.get(1) " + String.valueOf(list.get(1)));
                                        }else{
                                            b.setCardSelectedKey(list.get(2));
                                            fdegree = 180;
                                            Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                                            log.info("else degree " + fdegree + " list.get(1) " + String.valueOf(list.get(2)));
                                        }
                                    }
                                    // The image is redrawn at the new angle before the popup is
                                    // closed and the change is sent.
                                    Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), fdegree, 1);
                                    Constant.recycleBitmap(iv);
                                    Constant.gameMethod.dismissPopupWindow();
                                    AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                                    // The change goes out through AsyncTaskRunner as code 102, the
                                    // card as Gson JSON, the player address and "false".
                                    runner.execute(new String[]{String.valueOf(102), Constant.monopolyTableScreen.getGson().toJson(b), playerAddress, String.valueOf(false)});

                                }
                            }
                        }
                    }

                });

            // The image size follows player 1's property layout height: a height of 40 px gives a
            // 60 by 100 px image.
            LinearLayout.LayoutParams lp = new LayoutParams((int) Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 1.5),
                    (int) Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 2.5));
            lp.gravity = Gravity.CENTER;
            ly.addView(iv, lp);
            ly.invalidate();
            iv.destroyDrawingCache();
            return pcb;
        }
    }
    
    /**
     * Handles a tap on a property card at position. Rotatable cards open a rotation popup, while
     * type-5-key-8 and type-2-key-6 or type-2-key-9 cards open group choice dialogs. Full groups
     * get a warning on player 1's turn, and other non-full cards open a view-only popup.
     */
    public void changePropertyPlayer1(PlayerCardBean pcb, int position){
        // isValid is true when the card's current group is full; a full group cannot be rotated or
        // moved.
        boolean isValid = PlayerCardService.findPropertyIsFullSet(pcb.getPlayerPosition(), pcb.getPropertyPosition());
        // Rotation popup: only player 1, on their own turn, for a type-5 card that is not type key
        // 8 in a non-full group.
        if(position == 1 && !isValid && Constant.monopolyTableScreen.isYourTurn() && pcb.getCardType() == 5 &&
                pcb.getCardTypeKey() != 8){

            try {

                LinearLayout ly = new LinearLayout(activity);
                ly.setLayoutParams(new LayoutParams((int) Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 1.5),
                        (int) Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 2.5)));
                getImageSingleViewPropDeal((PlayerCardBean) pcb.clone(), ly, true, Constant.gameMethod.getLocalAddress());

                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The popup view is inflated into ly, and ly is also the anchor whose window token
                // showAtLocation uses.
                Constant.monopolyTableScreen.setPopupView(layoutInflater.inflate(R.layout.popup_image, ly));

                Constant.monopolyTableScreen.setPopupWindow(new PopupWindow(Constant.monopolyTableScreen.getPopupView(), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                // Closes the popup window when the popup view is clicked
                Constant.monopolyTableScreen.getPopupView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Constant.gameMethod.dismissPopupWindow();
                    }
                });

                // Show the popup window
                // Which view you pass in doesn't matter, it is only used for the window token
                Constant.monopolyTableScreen.getPopupWindow().showAtLocation(ly, Gravity.CENTER, 0, 0);

                // The popup is handed to gameMethod.checkIdle with the window just shown.
                Constant.gameMethod.checkIdle(Constant.monopolyTableScreen.getPopupWindow(), null);
            } catch (Exception e) {
                log.error("Exception ", e.getMessage());
            }
        }else if(position == 1 && !isValid && Constant.monopolyTableScreen.isYourTurn() && (
                (pcb.getCardType() == 5 && pcb.getCardTypeKey() == 8) ||
                        (pcb.getCardType() == 2 && pcb.getCardTypeKey() == 6) ||
                        (pcb.getCardType() == 2 && pcb.getCardTypeKey() == 9))
                ){
            // Card type 2 with key 6 can only target full groups without a house; dialog 3 lists
            // them, and an empty list gives a warning.
            if((pcb.getCardType() == 2 && pcb.getCardTypeKey() == 6)){

                List<Integer> listPropPosition = PlayerCardService.findFullPropertyPositionWithoutHouse(position);
                if(listPropPosition != null && listPropPosition.size() > 0)
                    Constant.gameMethod.onCreateDialog(3, listPropPosition, (PlayerCardBean) pcb.clone(), null, true);
                else{
                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                    Constant.monopolyTableScreen.setDialogMessage("House action card can only be used if the is full set of property (Not for Railroad and Utility)!");
                    Constant.gameMethod.onCreateDialog(activity, 2, null);
                }
            }else if((pcb.getCardType() == 2 && pcb.getCardTypeKey() == 9)){
                // Card type 2 with key 9 needs full groups without a hotel, again through dialog
                // 3.
                List<Integer> listPropPosition = PlayerCardService.findFullPropertyPositionWithoutHotel(position);
                if(listPropPosition != null && listPropPosition.size() > 0)
                    Constant.gameMethod.onCreateDialog(3, listPropPosition, (PlayerCardBean) pcb.clone(), null, true);
                else{
                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                    Constant.monopolyTableScreen.setDialogMessage("Hotel action card can only be used if the is full set of property with house!");
                    Constant.gameMethod.onCreateDialog(activity, 2, null);
                }
            }else{
                // Type 5 with key 8: dialog 4 lists the groups from findNotFullPropertyPosition2
                // for the card's current group, and warns when player 1 has no type-5 cards or the
                // list is empty.
                List<PlayerCardBean> cb = PlayerCardService.findPlayerCard(1, 5);
                if(cb.size() > 0){
                    List<Integer> listPropPosition = PlayerCardService.findNotFullPropertyPosition2(1, pcb.getPropertyPosition());
                    if(listPropPosition != null && listPropPosition.size() > 0)
                        Constant.gameMethod.onCreateDialog(4, listPropPosition, (PlayerCardBean) pcb.clone(), null, true);
                    else{
                        Constant.monopolyTableScreen.setDialogTitle("Warning");
                        Constant.monopolyTableScreen.setDialogMessage("This action is not allowed. No non full set property available");
                        Constant.gameMethod.onCreateDialog(activity, 2, null);
                    }
                }else{
                    Constant.monopolyTableScreen.setDialogTitle("Warning");
                    Constant.monopolyTableScreen.setDialogMessage("This action is not allowed. No any property available");
                    Constant.gameMethod.onCreateDialog(activity, 2, null);
                }
            }
        }else if(position == 1 && isValid && Constant.monopolyTableScreen.isYourTurn()){
            // Player 1's own full group on their turn: moving is refused with a warning.
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen.setDialogMessage("This is full set property! You are not allowed to move it");
            Constant.gameMethod.onCreateDialog(activity, 2, null);
        }else if(!isValid){
            // Any other non-full card, such as another player's or one seen off-turn, opens a
            // view-only popup through getImageView with no rotation. A full group off-turn does
            // nothing.
            Constant.gameMethod.dismissPopupWindow();
            LinearLayout ly = new LinearLayout(activity);
            ly.setLayoutParams(new LayoutParams((int) Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 1.5),
                    (int) Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 2.5)));
            Constant.gameMethod.getImageView((PlayerCardBean) pcb.clone(), ly, position);

            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Constant.monopolyTableScreen.setPopupView(layoutInflater.inflate(R.layout.popup_image, ly));

            Constant.monopolyTableScreen.setPopupWindow(new PopupWindow(Constant.monopolyTableScreen.getPopupView(), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Closes the popup window when the popup view is clicked
            Constant.monopolyTableScreen.getPopupView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Constant.gameMethod.dismissPopupWindow();
                }
            });

            // Show the popup window
            // Which view you pass in doesn't matter, it is only used for the window token
            Constant.monopolyTableScreen.getPopupWindow().showAtLocation(ly, Gravity.CENTER, 0, 0);

        }
    }


    /**
     * Applies a remote move of a card into an existing group: it reads the count, address, card
     * key, target group, hand flag and say-no value, then calls setPlayerPropertyMultiColor. It
     * returns false when the player is unknown or the JSON fails.
     */
    public boolean processPropertyMultiColor(JSONArray jsonArray){

        synchronized(activity.getApplicationContext()){
            boolean isValid = true;
            String updateCount = null;
            String updateAddress = null;
            JSONObject jobj;
            int cardKey = 0, propPosition = 0;
            boolean ishand = false;
            String sayNo = null;
            try {
                // A second PropertyRules is built for the parsing helper and the move; it works
                // the same as this instance.
                PropertyRules propertyRules = new PropertyRules(activity);
                for(int i = 1 ; i < jsonArray.length() ; i++){
                    jobj = jsonArray.getJSONObject(i);
                    if (jobj.has("sync_c_act")) {
                        updateCount = Constant.gameMethod.handleUpdateCountAction(jobj);

                    }
                    if(jobj.has("sync_who")){
                        updateAddress = Constant.gameMethod.handleUpdateAddress(jobj);
                    }
                    if(jobj.has("sync_key")){
                        cardKey =  Constant.gameMethod.handleCardKey(jobj);
                    }
                    // A missing sync_prop_pos leaves the target as group 0.
                    if(jobj.has("sync_prop_pos")){
                        propPosition =  propertyRules.handlePropPosition(jobj);
                    }
                    if(jobj.has("sync_is_hand")){
                        HandRules handRules = new HandRules(activity);
                        ishand = handRules.handleIsHand(jobj);
                    }
                    if(jobj.has("sync_no_val")){
                        JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                        sayNo = justSayNoRules.handleActionSayNoValue(jobj);
                    }

                }

                if(updateAddress != null && updateCount != null){
                    StringBuilder sb = new StringBuilder();
                    sb.append("Move: ").append(updateCount);
                    ActionOptionBean bean = Constant.gameMethod.getTurnAction(100);
                    if(bean != null){
                        log.info("who turn now " + bean.getActionValue() + " update turn count " + updateAddress);
                    }
                    ActionOptionBean bean1 = new ActionOptionBean(100, updateAddress, Integer.parseInt(updateCount));
                    Constant.gameMethod.setActionOption(bean1.clone());
                    Constant.monopolyTableScreen.getTvPlayer1CountAction().setText(sb.toString());
                    sb.delete(0, sb.length());

                }
                int position = -1;
                // The player lookup runs even when no address arrived, and the message is rejected
                // when it gives no player.
                Player player = PlayerService.findPlayer(updateAddress);
                if(player != null)
                    position = player.getIndexPosition();

                if(position > -1){
                    Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
                    PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey(cardKey);
                    if(pcb != null)
                        propertyRules.setPlayerPropertyMultiColor(position, (PlayerCardBean) pcb.clone(), propPosition, ishand);
                    // The say-no reply is triggered by the array having exactly 7 elements, not by
                    // whether sync_no_val was read, so sayNo may be null here.
                    if(jsonArray.length() == 7){
                    	log.debug("<<=== processPropertyMultiColor SYNC_SAY_NO_VALUE ===>> ");
                    	JustSayNoRules justSayNoRules = new JustSayNoRules(activity);
                    	justSayNoRules.processSayNoResponse(null, sayNo, updateAddress, null, null);
                    }

                }else
                    isValid = false;

            } catch (JSONException e) {
                e.printStackTrace();
                isValid = false;
            }

            return isValid;
        }
    }
    
	/**
	 * Returns a bare image view of the card, rotated 180 degrees under the same default-colour
	 * rule as addImagePositionProperty, without size or scale settings.
	 */
	public ImageView addPopUpImageProperty(PlayerCardBean pcb){
        int degree = 0;
        if(pcb.getCardKey() < 105 && pcb.getCardType() == 5){
	        CardBean cb = CardService.findCard(pcb.getCardKey());
	        if(cb != null){
	        	int defaultSelectedKey = cb.getCardTypeBean().getDefaultKey();
		        if(pcb.getCardSelectedKey() != defaultSelectedKey){
		        	degree = 180;
		        }
		        cb.clear();
	        }
        } 
        
        ImageView iv = new ImageView(activity.getApplicationContext());
	    
	    Constant.gameMethod.setImageBitmap(iv, pcb.getCardKey(), degree, 2);

        return iv;
    }

    /**
     * Adds a small card image to ly, sized from player 1's property layout height.
     */
    public void addPopUpProp(PlayerCardBean pcb, LinearLayout ly){

        ImageView iv = addPopUpImageProperty(pcb);
        // height * 3/4 uses integer division before ceil, and the width is the height divided by
        // 1.5: a height of 100 gives 75 high by 50 wide.
        int cHeight = (int)Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 3/4);
        int cWidth =  (int)Math.ceil(cHeight/1.5);
        
	    iv.setScaleType(ImageView.ScaleType.FIT_XY);
	    iv.setAdjustViewBounds(true);

	    // add the ImageView to the layout
	    LinearLayout.LayoutParams lp = new LayoutParams(cWidth, cHeight);

        ly.addView(iv, lp);
        iv.destroyDrawingCache();
    }
    
    /**
     * Shows a toast for a completed single-card steal when action option 155 is set, and removes
     * the card from the victim's area. Option 155 holds the taker's address, 126 the victim's
     * point-of-view position, and 130 the card key.
     */
    void removeOtherPropertyForSlyDeal(){
    	log.info("removeOtherPropertyForSlyDeal");
    	
    	
		Object object = Constant.gameMethod.getActionOption(155);
		if(object != null){
			log.info("ACTION_SLY_DEAL_OWN_PLAYER");
			String fromWhoAddress = (String)object;
			// Options 126 and 130 are unboxed to int, and the victim found by point of view must
			// exist, or this throws.
			int position = (int)Constant.gameMethod.getActionOption(126);
			Player toWhoPlayer = PlayerService.findActivePlayerByPointView(position);
			String toWhoAddress = toWhoPlayer.get_address();
			int cardKey = (int)Constant.gameMethod.getActionOption(130);
			// All three options are deleted before the result is shown, so this runs once per
			// steal.
			Constant.gameMethod.deleteActionOption(155);
			Constant.gameMethod.deleteActionOption(126);
			Constant.gameMethod.deleteActionOption(130);
			String name = "?";
	        Player playerTo = PlayerService.findPlayer(toWhoAddress);
	        Player playerFrom = PlayerService.findPlayer(fromWhoAddress);
	        if(playerFrom != null)
	        	name = playerFrom.get_name();
			StringBuilder sb = new StringBuilder();
			sb.append("<b>").append(name).append("</b>").append(" has stolen ");
	        // The local player sees "your property"; others see the victim's name, or "?" if the
	        // victim is not found.
	        if(toWhoAddress.equals(Constant.gameMethod.getLocalAddress())){
	        	sb.append("your property");
	        }else{
				if(playerTo != null)
					name = playerTo.get_name();
	            sb.append("<b>").append(name).append("'s").append("</b>").append(" property");
	        }
			String title = sb.toString();
			sb.delete(0, sb.length());
	        // The stolen card is shown in the toast as a clone, and is null when the key has no
	        // stored card.
	        List<PlayerCardBean> beanList1 = null;
	        PlayerCardBean existPcb = PlayerCardService.findPlayerCardByKey(cardKey);
	        if(existPcb != null){
	        	beanList1 = new ArrayList<>();
	        	beanList1.add((PlayerCardBean) existPcb.clone());
	        }
	        Constant.gameMethod.customToast(beanList1, null, null, title, true);
	        // The victim's area is updated through refreshMovedPropByKey, which marks the card
	        // type 6 and compacts the remaining groups.
	        if(playerTo != null && existPcb != null){
	    		int positionFromAddress = playerTo.getIndexPosition();
	        	refreshMovedPropByKey(positionFromAddress, (PlayerCardBean) existPcb.clone());
	        }
			
		}

    	
    }
    
    /**
     * Shows a toast for a completed full-set steal when action option 154 is set, and removes the
     * whole group from the victim's area. Option 154 holds the taker's address, 152 the victim's
     * point-of-view position, and 153 the group number.
     */
    void removeOtherPropertyForDealBreaker(){
    	log.info("removeOtherPropertyForDealBreaker");
    	
		Object object = Constant.gameMethod.getActionOption(154);
		if(object != null){
			log.info("ACTION_DEAL_BREAKER_OWN_PLAYER");
			String fromWhoAddress = (String)object;
			int position = (int)Constant.gameMethod.getActionOption(152);
			Player toWhoplayer = PlayerService.findActivePlayerByPointView(position);
			String toWhoAddress = toWhoplayer.get_address();
			int propPosition = (int)Constant.gameMethod.getActionOption(153);
			String name = "?";
	        Player playerTo = PlayerService.findPlayer(toWhoAddress);
	        Player playerFrom = PlayerService.findPlayer(fromWhoAddress);
	        if(playerFrom != null)
	        	name = playerFrom.get_name();
			StringBuilder sb = new StringBuilder();
			sb.append("<b>").append(name).append("</b>").append(" has stolen ");
	        if(toWhoAddress.equals(Constant.gameMethod.getLocalAddress())){
	        	sb.append("your full property");
	        }else{
				if(playerTo != null)
					name = playerTo.get_name();
	            sb.append("<b>").append(name).append("'s").append("</b>").append(" full property");
	        }
			String title = sb.toString();
			sb.delete(0, sb.length());
	        Constant.gameMethod.startPlayingMediaPlayer(R.raw.slide_click, false);
	        if(playerTo != null){
		        // The group's cards are read before refreshMovedPropByPropPosition removes them,
		        // so the toast can still show them.
		        List<PlayerCardBean> existPcb = PlayerCardService.findPropertyByPropertyPosition(playerTo.getIndexPosition(), propPosition);
		        Constant.gameMethod.customToast(existPcb, null, null, title, true);
				int positionFromAddress = playerTo.getIndexPosition();
		        refreshMovedPropByPropPosition(positionFromAddress, propPosition);
	        }

			// Unlike the single-card case, the options are deleted after the area is updated.
			Constant.gameMethod.deleteActionOption(154);
			Constant.gameMethod.deleteActionOption(152);
			Constant.gameMethod.deleteActionOption(153);
		}
    	
    	
    }
    
    /**
     * Opens the rotation popup for a wild property card in a deal and adds a showcase hint without
     * a target. Clicking the popup closes both. Any exception while building it is logged and
     * ignored.
     */
    public void chooseWildCardPropForDeal(PlayerCardBean pcb){
        try {
            LinearLayout ly = new LinearLayout(activity);
            ly.setLayoutParams(new LayoutParams((int) Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 1.5),
                    (int) Math.ceil(Constant.monopolyTableScreen.getP1PropertyLayout().getHeight() * 2.5)));
            // The local player's address is passed so a rotation is sent as that player's change.
            getImageSingleViewPropDeal((PlayerCardBean) pcb.clone(), ly, true, Constant.gameMethod.getLocalAddress());

            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Constant.monopolyTableScreen.setPopupView(layoutInflater.inflate(R.layout.popup_image, ly));

            Constant.monopolyTableScreen.setPopupWindow(new PopupWindow(Constant.monopolyTableScreen.getPopupView(), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Closes the popup window when the popup view is clicked
            Constant.monopolyTableScreen.getPopupView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hint is hidden before the popup is dismissed, so no showcase stays on
                    // screen after the popup closes.
                    if(Constant.gameMethod.getShowcaseView() != null && Constant.gameMethod.getShowcaseView().isShowing()){
                        Constant.gameMethod.getShowcaseView().hide();
                        Constant.gameMethod.getShowcaseView().destroyDrawingCache();
                        Constant.gameMethod.setShowcaseView(null);
                    }
                    Constant.gameMethod.dismissPopupWindow();
                }
            });

            // Show the popup window
            // Which view you pass in doesn't matter, it is only used for the window token
            Constant.monopolyTableScreen.getPopupWindow().showAtLocation(ly, Gravity.CENTER, 0, 0);

            Constant.gameMethod.checkIdle(Constant.monopolyTableScreen.getPopupWindow(), null);

            String title = "";
            StringBuilder sb = new StringBuilder();
            // Only card type 5 gets hint text; other types show an empty title and message.
            switch (pcb.getCardType()){
                case 5:
                    title = "PROPERTY WILD CARD";
                    sb.append("Swing two fingers up and down to rotate.");
                    break;
                default:
                    break;
            }


            // The showcase is stored in gameMethod so the popup click and the rotation listener
            // can find and hide it.
            Constant.gameMethod.setShowcaseView(new ShowcaseView.Builder(activity)
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setContentTitle(title)
                    .setContentText(Html.fromHtml(sb.toString()))
                    .setContentTextPaint(paint)
                    .hideOnTouchOutside()
                    .build());



        } catch (Exception e) {
            log.error("Exception ", e.getMessage());
        }
    }
    
}
