package com.zalvotra.modealcards.util;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.adapter.PlayerAdapter;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.CardBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.RentLinkBean;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.service.CardService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.RentColorService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rent, debt-collection and house/hotel card flows for the local player. Progress is kept as
 * numbered action options on Constant.gameMethod, so an interrupted step can be started again by
 * the resume methods below.
 */
public class GameMethod {
    
    private static Logger log = LoggerFactory.getLogger(GameMethod.class);
    private AppCompatActivity activity;
    private Context context;


    /**
     * Re-runs rent selection only while option 110 holds event 11 or 12, the two values
     * processRent and processSelectedRentProp store there. Option 110 must hold an Integer, or the
     * cast throws.
     */
    private void recallSelectionForRent(PlayerCardBean pCard){

        Object eventObject = Constant.gameMethod.getActionOption(110);
 
        if(eventObject != null && (((int)eventObject) == 12 || ((int)eventObject) == 11)) {
            
            // Clears any earlier payer first. Option 111 is set again below only when exactly one
            // opponent is found; otherwise processRent falls back to "ALL".
            Constant.gameMethod.deleteActionOption(111);
            // Starts at 0 so that processRent goes straight to the deck step. Opening a selection
            // dialog sets it to 1, and processRent then ends with dialog 19 instead.
            Constant.monopolyTableScreen.setConfirmationCode(0);
            
            // Type 6 charges rent on any property the local player holds. Other types charge only
            // on the properties that RentColorService links to the card type.
            if (pCard.getCardTypeKey() == 6) {
                
                Player playerLocal = PlayerService.findPlayer(getLocalAddress());
                 
               if (playerLocal != null) {
                   int[] otherPlayers = getActivePlayersExceptPlayerAddress(playerLocal.get_address());
                   log.info("otherPlayers: " + Arrays.toString(otherPlayers));  
                   List<Integer> otherPlayersList = Constant.intArrayAsList(otherPlayers);
                   List<Integer> propPositionList = new ArrayList<>();
                   
                   if (pCard.getCardTypeKey() == 6){
                       List<PlayerCardBean> propList = PlayerCardService
                               .findListOfPropertyPosition(playerLocal.getIndexPosition());
                       
                       if (propList != null && propList.size() > 0){
                           for (PlayerCardBean b: propList){
                               propPositionList.add(b.getPropertyPosition());
                           }
                       }
                   }
                   
                   // Both a property and at least one opponent are needed. An empty opponent list
                   // also ends at the colour warning.
                   if (propPositionList.size() > 0 && otherPlayersList.size() > 0){                  
                       // With a single opponent the payer is picked without asking. If that
                       // opponent cannot be found, 111 stays deleted and processRent stores "ALL".
                       if (otherPlayersList.size() == 1){
                           Player oPlayer = PlayerService.findActivePlayerByPointView(otherPlayersList.get(0));                           
                           if (oPlayer != null){
                               ActionOptionBean actionOptionBean = new ActionOptionBean(
                                       111, oPlayer.get_address(), 0);                        
                               Constant.gameMethod.setActionOption(actionOptionBean.clone());                                
                           }                  
                           processRent(propPositionList, (PlayerCardBean)pCard.clone());                 
                       }else{        
                           // A code other than 0 later routes processRent to dialog 19 instead of
                           // processing hand to deck directly.
                           Constant.monopolyTableScreen.setConfirmationCode(1); //support dialog                          
                           onCreateDialog(1, 
                                   otherPlayersList, (PlayerCardBean)pCard.clone(), propPositionList, false);
                       }
                   
                   }else{
                       Constant.monopolyTableScreen.setDialogTitle("Warning");
                       Constant.monopolyTableScreen
                               .setDialogMessage("Properties you own not in one of these colours!");
                       onCreateDialog(activity, 2, null);
                   }
               }
                
            }else{               
                log.info("pCard.getCardTypeKey(): " + pCard.getCardTypeKey());
                
                List<Integer> propPositionList = new ArrayList<>();
                // Positions from every rent link are merged into one list. An empty result reaches
                // processRent, which shows the colour warning.
                List<RentLinkBean> rl = RentColorService.findRentColor(pCard.getCardTypeKey());                
                if (rl != null && rl.size() > 0){                    
                      for (RentLinkBean r: rl){                          
                          log.info("r.getKey(): " + r.getKey() 
                                  + " r.getPropertyKey(): " + r.getPropertyKey());                             

                          List<Integer> l = PlayerCardService.findPropertyPosition(1, r.getPropertyKey());
                          
                          if (l != null && l.size() > 0){                                  
                              propPositionList.addAll(l);
                          }
                      }
                }
                
                log.info("propPositionList.size(): " + propPositionList.size());  
               
                processRent(propPositionList, (PlayerCardBean)pCard.clone());
            }
        }
    }
    
    /**
     * Returns true only when the local player's last card (looked up with 2) is found and handled
     * again. In that case it also runs checkIdle and clears the in-progress preference.
     */
    private boolean resumecallSelectionForRent(){

        boolean isResume = false;
        
        Object eventObject = Constant.gameMethod.getActionOption(110);        
        Object whoPayObject = Constant.gameMethod.getActionOption(111);
        Object btnConfObject = Constant.gameMethod.getActionOption(173);
 
        // Resumes when event 11/12 is set and no payer is stored. It also resumes whenever option
        // 173 is absent, whatever 110 and 111 hold.
        if (        
                (eventObject != null   
                && whoPayObject == null                                            
                && (((int)eventObject) == 12 
                || ((int)eventObject) == 11)) 
               || btnConfObject == null 
            ) {            
                    
            Player playerLocal = PlayerService.findPlayer(getLocalAddress());
            if (playerLocal != null){
                PlayerCardBean pCard = PlayerCardService.findLastPlayerCard(
                        playerLocal.getIndexPosition(), 2);
                
                if (pCard != null){
                
                    isResume = true;
                    
                    Constant.gameMethod.deleteActionOption(111);
                    Constant.monopolyTableScreen.setConfirmationCode(0);
                    

                    // Same branching as recallSelectionForRent, but the card comes from the
                    // player's card list rather than the caller.
                    if (pCard.getCardTypeKey() == 6) {

                        int[] otherPlayers = getActivePlayersExceptPlayerAddress(playerLocal.get_address());
                        log.info("otherPlayers: " + Arrays.toString(otherPlayers));                    
                        List<Integer> otherPlayersList = Constant.intArrayAsList(otherPlayers);
                        List<Integer> propPositionList = new ArrayList<>();

                        if (pCard.getCardTypeKey() == 6){
                            List<PlayerCardBean> propList = PlayerCardService
                                    .findListOfPropertyPosition(playerLocal.getIndexPosition());

                            if (propList != null && propList.size() > 0){
                                for (PlayerCardBean b: propList){
                                    propPositionList.add(b.getPropertyPosition());
                                }
                            }
                        }                      

                        if (propPositionList.size() > 0 && otherPlayersList.size() > 0){                  
                            if (otherPlayersList.size() == 1){
                                Player oPlayer = PlayerService.findActivePlayerByPointView(otherPlayersList.get(0));                           
                                if (oPlayer != null){
                                    ActionOptionBean actionOptionBean = new ActionOptionBean(
                                            111, oPlayer.get_address(), 0);                        
                                    Constant.gameMethod.setActionOption(actionOptionBean.clone());                                
                                }                  
                                processRent(propPositionList, (PlayerCardBean)pCard.clone());                 
                            }else{          
                                Constant.monopolyTableScreen.setConfirmationCode(1); //support dialog                          
                                onCreateDialog(1, 
                                        otherPlayersList, (PlayerCardBean)pCard.clone(), propPositionList, false);
                            }

                        }else{
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            Constant.monopolyTableScreen
                                    .setDialogMessage("Properties you own not in one of these colours!");
                            onCreateDialog(activity, 2, null);
                        }

                    }else{
                               
                        log.info("pCard.getCardTypeKey(): " + pCard.getCardTypeKey());
                        
                        List<Integer> propPositionList = new ArrayList<>();
                        List<RentLinkBean> rl = RentColorService.findRentColor(pCard.getCardTypeKey());
                        
                        if (rl != null && rl.size() > 0){                    
                              for (RentLinkBean r: rl){                          
                                  log.info("r.getKey(): " + r.getKey() 
                                          + " r.getPropertyKey(): " + r.getPropertyKey());                             
                                  
                                  List<Integer> l = PlayerCardService.findPropertyPosition(1, r.getPropertyKey());
                                  
                                  if (l != null && l.size() > 0){ 
                                     
                                      propPositionList.addAll(l);
                                  }
                              }
                        }
                        
                        log.info("propPositionList.size(): " + propPositionList.size());
                        
                        processRent(propPositionList, (PlayerCardBean)pCard.clone());
                    }

                    // Runs only after a resumed card, whichever branch handled it.
                    Constant.gameMethod.checkIdle(null,
                            Constant.monopolyTableScreen.getAlertDialog());
                    
                    Constant.gameMethod.setPrefInProgress(false);
                }
            }
        }

        return isResume;
    }
    
    /**
     * Option 123 must hold a PlayerCardBean, or the cast below throws. Returns true whenever 123
     * is set, even if no payer ends up chosen.
     */
    private boolean recallSelectionForDebt(){

        boolean isResume = false;
    
        Object object = Constant.gameMethod.getActionOption(123);
        
        if (object != null){
            
            isResume = true;
            
            //delete who to pay rent
            Constant.gameMethod.deleteActionOption(111);
            
            int[] otherPlayers = getActivePlayersExceptPlayerAddress(getLocalAddress());
            log.info("otherPlayers: " + Arrays.toString(otherPlayers));
            
            List<Integer> otherPlayersList = Constant.intArrayAsList(otherPlayers);
            PlayerCardBean pCard = (PlayerCardBean)object;
            
            // Exactly one opponent is charged directly. Any other count, including zero, opens
            // debt dialog 5 with that list.
            if (otherPlayersList.size() == 1){
                Player player = PlayerService.findActivePlayerByPointView(otherPlayersList.get(0));
                if (player != null){
                    String playerAddress = player.get_address();
                    ActionOptionBean actionOptionBean = new ActionOptionBean(
                            111, playerAddress, 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());  
                    //update debt
                    debtCollectorAskOnePlayerToPay();
                }
            }else{
                // Code 2 marks the debt dialog, as distinct from 1 for rent.
                Constant.monopolyTableScreen.setConfirmationCode(2); //support debt dialog
                onCreateDialog(5, 
                        otherPlayersList, (PlayerCardBean)pCard.clone(), null, false);
            }
        }
        
        return isResume;
    }
    
    /**
     * Resumes a pending debt (option 123) when no payer is stored or option 173 is missing.
     * Re-selection deletes 111 before asking again.
     */
    private boolean resumeSelectionForDebt(){
        
        boolean isResume = false;
        
        Object object = Constant.gameMethod.getActionOption(123);
        Object objectWhoPay = Constant.gameMethod.getActionOption(111);
        Object btnConfObject = Constant.gameMethod.getActionOption(173);
        
        if (object != null && (objectWhoPay == null || btnConfObject == null)){
            isResume = recallSelectionForDebt(); 
        }
        
        return isResume;
    }
    
    /**
     * Fills the shared confirmation layout. Views that are missing, and lists that are null or
     * empty, are skipped and left in their existing visibility.
     */
    private void customConfirmation(
            View layout, List<PlayerCardBean> beanList1, List<PlayerCardBean> beanList2
            ,PlayerCardBean bean, String msg
            ) {      
     

        LinearLayout ly1 = (LinearLayout) layout.findViewById(R.id.lyImage1);
        LinearLayout ly2 = (LinearLayout) layout.findViewById(R.id.lyImage2);
        TextView tvBar = (TextView) layout.findViewById(R.id.tvBar);
        ImageView imgView = (ImageView)layout.findViewById(R.id.imgView);       
        TextView text = (TextView) layout.findViewById(R.id.textToShow);

        
        PropertyRules propertyRules = new PropertyRules(activity);      
        
        if (beanList1 != null && beanList1.size() > 0 && ly1 != null) {
        
            ly1.setVisibility(View.VISIBLE);

            for (PlayerCardBean b: beanList1){    
                    // Each bean is added to ly1 before it is laid out, so layoutPopUpProperties
                    // sees the whole row.
                    propertyRules.addPopUpProp((PlayerCardBean)b.clone(), ly1);
            }
            Constant.gameLayout.layoutPopUpProperties(ly1);
            
        }
        
        // The bar between the two rows is shown whenever beanList2 has entries, even if ly2 is
        // missing.
        if (beanList2 != null && beanList2.size() > 0){           
                              
            if (tvBar != null){
                tvBar.setVisibility(View.VISIBLE);
            }
            
            if (ly2 != null){
                
                ly2.setVisibility(View.VISIBLE);
                                    
            
                for (PlayerCardBean b: beanList2){             
                        propertyRules.addPopUpProp((PlayerCardBean)b.clone(), ly2);
                }    
                                        
                Constant.gameLayout.layoutPopUpProperties(ly2);  
                
            }

        }
        
        if (bean != null){  
            
            if (imgView != null){
                imgView.setVisibility(View.VISIBLE);
            }
                       
            int degree = 0;
            
            // Only type-5 cards with a key below 105 can be drawn rotated. They turn 180 degrees
            // when the selected key differs from the card type's default key, for example selected
            // 2 with default 1.
            if (bean.getCardKey() < 105 && bean.getCardType() == 5){ 
                
                CardBean cb = CardService.findCard(bean.getCardKey());
                                
                if (cb != null){   
              
                    if (bean.getCardSelectedKey() != cb.getCardTypeBean().getDefaultKey()){
                        degree = 180;
                    }  
                    
                    // Clears the looked-up CardBean once its default key has been read.
                    cb.clear();
                }     
            }

            // Runs even when imgView is null. Degree stays 0 for every other card.
            setImageBitmap(imgView, bean.getCardKey(), degree, 2);
        }

        if (text != null){
            text.setText(msg);
        }
    }
    
    
    /**
     * The new dialog is stored on monopolyTableScreen before it is shown, and that stored dialog
     * is returned. isCancelable is applied after show().
     */
    private Dialog setPopupDialogPlayerList(String titleText, boolean isCancelable, 
            List<Integer> elements, PlayerCardBean pCard, List<Integer> propPositionList, int actionType){

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.popup_dialog,
        (ViewGroup) activity.findViewById(R.id.layout_root));

        TextView title = (TextView)layout.findViewById(R.id.text1);
        title.setText(titleText);

        GridView gridview = (GridView) layout.findViewById(R.id.gridview);       
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);

        Dialog popupdialog = builder.create();
        Constant.monopolyTableScreen.setPopupDialog(popupdialog);
        
        PlayerAdapter adapter = new PlayerAdapter(
                activity, elements, pCard, propPositionList, actionType);

        gridview.setAdapter(adapter);
        
        Constant.monopolyTableScreen.getPopupDialog().show();
        Constant.monopolyTableScreen.getPopupDialog().setCancelable(isCancelable);
        return Constant.monopolyTableScreen.getPopupDialog();
    }
    
    /**
     * Sorts the caller's list in place, so any dialog opened from it lists positions in ascending
     * order. Exactly one position is charged at once; several open dialog 0; none shows the
     * warning.
     */
    public void processRent(List<Integer> propPositionList, PlayerCardBean pCard){
        
        if (propPositionList.size() > 0){
            
            Collections.sort(propPositionList);
            if (propPositionList.size() == 1){
                
                if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                    Constant.monopolyTableScreen.setConfirmationCode(0);
                }
                
                // Rent is read for the single remaining position.
                int totalPay = countRentValue(1, propPositionList.get(0));
            
                log.info("totalPay: " + totalPay);
 
                // The options written here (105, 160, 110, 108, 111, 137) are what the resume
                // methods later read back. 110 gets 12 for type 6 and 11 otherwise.
                ActionOptionBean actionOptionBean = new ActionOptionBean(
                        105, getLocalAddress(), 0);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    
                //property position
                ActionOptionBean actionOptionBean1 = new ActionOptionBean(
                        160,
                        "", propPositionList.get(0));
                Constant.gameMethod.setActionOption(actionOptionBean1.clone());
                                   
                int event = 11;
                if (pCard.getCardTypeKey() == 6){
                  event = 12;
                }
                 
                ActionOptionBean actionOptionBean2 = new ActionOptionBean(
                        110, "", event);
                Constant.gameMethod.setActionOption(actionOptionBean2.clone());

                //value Pay
                ActionOptionBean actionOptionBean3 = new ActionOptionBean(
                        108, "", totalPay);
                Constant.gameMethod.setActionOption(actionOptionBean3.clone());
                
                // A payer already stored by single-opponent selection is kept. Only an empty slot
                // becomes "ALL".
                if (Constant.gameMethod.getActionOption(111) == null){
                    //Everyone pay
                    ActionOptionBean actionOptionBean4 = new ActionOptionBean(
                            111, "ALL", 0);
                    Constant.gameMethod.setActionOption(actionOptionBean4.clone());
                }
                
                //cancel task
                Constant.gameMethod.cancelTimer();
                
                //card used
                ActionOptionBean actionOptionBean4 = new ActionOptionBean(
                        137, "", pCard.getCardKey());
                Constant.gameMethod.setActionOption(actionOptionBean4.clone());
                                  
                int playerPosition = -1;
                Player player = PlayerService.findPlayer(getLocalAddress());
                if (player != null){
                    playerPosition = player.getIndexPosition();
                }
                
                // Without a local player nothing after the stored options runs, so no card is
                // moved to the deck and no dialog opens.
                if (playerPosition > -1){
                    
                    List<PlayerCardBean> beanList1 = new ArrayList<>();
                    beanList1.add((PlayerCardBean)pCard.clone());
                    
                    // When a double rent action card is found, that flow continues the turn, and
                    // the deck step here is skipped.
                    boolean isExist = doubleRentActionCard("You have double rent action card"                                                       
                            , playerPosition, 3, beanList1);

                    if (!isExist){

                        // Code 0 means no selection dialog was used in this turn.
                        if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                            DeckRules deckRules = new DeckRules(activity);
                            deckRules.processHandToDeck2();
                        }else{
                            onCreateDialog(19
                                    , null, (PlayerCardBean)pCard.clone(), null, false);
                        }                           
                    }
                }                              
            }else{ 
                // Marks that a dialog was used, so processSelectedRentProp ends with dialog 19.
                Constant.monopolyTableScreen.setConfirmationCode(1);
                onCreateDialog(0, propPositionList, 
                        (PlayerCardBean)pCard.clone(), null, false);
            }
        }else{
            Constant.monopolyTableScreen.setDialogTitle("Warning");
            Constant.monopolyTableScreen
            .setDialogMessage("Properties you own are not in one of these colours!");
            onCreateDialog(activity, 2, null);
        }
    }
    
    /**
     * Finishes rent after a position was chosen from a dialog. Options 116 and 117 are removed
     * first. Unlike processRent, option 160 is not set here.
     */
    public void processSelectedRentProp(int totalPay, PlayerCardBean pCard){
 
        Constant.gameMethod.deleteActionOption(116);
        Constant.gameMethod.deleteActionOption(117);
        
        ActionOptionBean actionOptionBean = new ActionOptionBean(
                105, getLocalAddress(), 0);
        Constant.gameMethod.setActionOption(actionOptionBean.clone());
            
        int event = 11;
        if (pCard.getCardTypeKey() == 6){
          event = 12;
        }
                   
        ActionOptionBean actionOptionBean1 = new ActionOptionBean(
                110, "", event);
        Constant.gameMethod.setActionOption(actionOptionBean1.clone());

        //value Pay
        ActionOptionBean actionOptionBean2 = new ActionOptionBean(
                108, "", totalPay);
        Constant.gameMethod.setActionOption(actionOptionBean2.clone());
        
        // Keeps a payer that was already chosen; fills in "ALL" only when none is stored.
        if (Constant.gameMethod.getActionOption(111) == null){
            //Everyone pay
            ActionOptionBean actionOptionBean3 = new ActionOptionBean(
                    111, "ALL", 0);
            Constant.gameMethod.setActionOption(actionOptionBean3.clone());
        }
        
        //cancel task
        Constant.gameMethod.cancelTimer();
        
        //card used
        ActionOptionBean actionOptionBean3 = new ActionOptionBean(
                137, "", pCard.getCardKey());
        Constant.gameMethod.setActionOption(actionOptionBean3.clone());
                
        Player player = PlayerService.findPlayer(getLocalAddress());
        int playerPosition = -1;
        
        if (player != null){
            playerPosition = player.getIndexPosition();
        }
        
        List<PlayerCardBean> beanList1 = new ArrayList<>();
        beanList1.add((PlayerCardBean)pCard.clone());
        
        // A missing local player only logs an error. The options set above stay in place.
        if (playerPosition > -1){
 
            boolean isExist = doubleRentActionCard("You have double rent action card"                                                                      
                    , playerPosition, 3, beanList1);

            if (!isExist){

                if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                    DeckRules deckRules = new DeckRules(activity);
                    deckRules.processHandToDeck2();
                }else{
                    onCreateDialog(19
                            , null, (PlayerCardBean)pCard.clone(), null, false);
                }                          
            }
        
        }else{
            log.error("playerPosition == -1");
        }
    }

    
    /**
     * The first argument is the player position passed to PlayerCardService; the result is
     * whatever rent charge it reports.
     */
    public int countRentValue(int playerPosition, int propPosition){
        
        log.info("countRentValue propPosition " + propPosition);
        
        return PlayerCardService
                .findPropertyRentCharge(playerPosition, propPosition);
    }
    
    /**
     * Does nothing for a null card. When offline it only shows a toast, and the pending options
     * are left as they were.
     */
    public void processMultiHouseOrHotel(PlayerCardBean pCard, int propPosition
            ,int playerPosition, boolean isMessy){
                        
        if (pCard != null){
            
            if (!Constant.gameMethod.isConnected()){
                Constant.gameMethod
                .customToast(null, null, null, "Lost Connection. Try again!!!", false);
            }else{                
                
                // Clears the pending house/hotel options before the task starts, so
                // resumeMultiHouseOrHotel does not offer the same step again.
                Constant.gameMethod.deleteActionOption(102);
                Constant.gameMethod.deleteActionOption(101);
                Constant.gameMethod.deleteActionOption(120);
                Constant.gameMethod.deleteActionOption(119);
 
                boolean isHand = false;
                
                // Only a non-messy call marks the preference as in progress and updates turn
                // action 100. The same flag is also sent to the task as isHand.
                if (!isMessy){
                    
                    isHand = true;
                    SaveSharedPreference.setPrefInProgress(context, true);
                    setTurnAction(100, getTurnAction(100), -1);                    
                }
                
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);

                // AsyncTask parameters share one type, so the operation code, positions, card JSON
                // and flag are all passed as strings.
                runner.execute(String.valueOf(101),
                        String.valueOf(playerPosition),
                        Constant.monopolyTableScreen.getGson().toJson(pCard),
                        String.valueOf(propPosition),
                        String.valueOf(isHand));
               
            }


        }
        
    }
    
    /**
     * Options 101 and 119 must hold Integer card keys. Both are checked, so a single call can
     * resume both flows.
     */
    private boolean resumeMultiHouseOrHotel(){
        
        boolean isResume = false;
        
        Object object = Constant.gameMethod.getActionOption(101);
        
        PlayerCardBean pCard;
        
        if (object != null ){
            
            pCard = PlayerCardService.findPlayerCardByKey((int)object);           
             
            if (pCard != null){
                
                switch (pCard.getCardTypeKey()) {
                // Type 8 reopens the multi-colour wildcard dialog and stores 174 as "false". Other
                // types under 101 are ignored.
                case 8: {
                    PropertyRules propertyRules = new PropertyRules(activity);
                    propertyRules.dialogMultiColorWildcard((PlayerCardBean)pCard.clone());
                    ActionOptionBean actionOptionBean = new ActionOptionBean(
                            174, "false", 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    isResume = true;
                    break;
                }
                default:
                    break;
                }
            }
           
        }
                        
        Object object1 = Constant.gameMethod.getActionOption(119);
 
        if (object1 != null){
            
            pCard = PlayerCardService.findPlayerCardByKey((int)object1);
            
            Player playerLocal = Constant.gameMethod.getLocalPlayer();
            
            if (pCard != null && playerLocal != null){

                switch (pCard.getCardTypeKey()) {
                case 6: {
                    // dialog house or hotel            
                    List<Integer> listPropPosition =  
                            PlayerCardService.findFullPropertyPositionWithoutHouse(
                                    playerLocal.getIndexPosition());
 
                    // With one candidate the card is applied directly; several open dialog 3. None
                    // does nothing, yet isResume is still true.
                    if (listPropPosition != null && listPropPosition.size() > 0){
                        
                        if (listPropPosition.size() == 1){
                            processMultiHouseOrHotel(pCard, 
                                    listPropPosition.get(0), playerLocal.getIndexPosition(), false);
                        }else{
                            onCreateDialog(3, listPropPosition, 
                                    (PlayerCardBean)pCard.clone(), null, false);
                        }
                    }
                    
                    isResume = true;
                    
                    break;
                }
                case 9: { 
                
                    // Type 9 looks for full sets without a hotel, whereas type 6 looks for full
                    // sets without a house. The candidate rules are the same as for type 6.
                    List<Integer> propPositionList =  
                            PlayerCardService.findFullPropertyPositionWithoutHotel(
                                    1);

                    if (propPositionList != null && propPositionList.size() > 0){
                        
                        if (propPositionList.size() == 1){
                            processMultiHouseOrHotel(pCard, 
                                    propPositionList.get(0), playerLocal.getIndexPosition(), false);
                        }else{
                            onCreateDialog(3, propPositionList, 
                                    (PlayerCardBean)pCard.clone(), null, false);  
                        }                            
                    }
                    
                    isResume = true;
                    break;
                }   
                default:
                    break;
                }
            }
           
        }
        
        return isResume;
    }
 
}
