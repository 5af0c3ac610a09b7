package com.zalvotra.modealcards.util;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.adapter.PopupDoubleRentAdapter;
import com.zalvotra.modealcards.util.adapter.PopupMoneyAdapter;
import com.zalvotra.modealcards.util.adapter.PopupPaymentConfirmation;
import com.zalvotra.modealcards.util.adapter.PopupPropertyPaymentAdapter;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.rules.BankRules;
import com.zalvotra.modealcards.util.rules.DealBreakerRules;
import com.zalvotra.modealcards.util.rules.DeckRules;
import com.zalvotra.modealcards.util.rules.ForcedDealRules;
import com.zalvotra.modealcards.util.rules.PaymentRules;
import com.zalvotra.modealcards.util.rules.PropertyRules;
import com.zalvotra.modealcards.util.rules.SlyDealRules;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the game's popup dialogs and registers each one as the table screen's single popup.
 * Choices made in them are kept as numbered action options on Constant.gameMethod.
 */
public class GameMethod {

    private static Logger log = LoggerFactory.getLogger(GameMethod.class);

    /**
     * activity and context must be non-null before onCreateDialog. activity inflates layouts and
     * builds dialogs; context supplies string resources and the in-progress preference.
     */
    private AppCompatActivity activity;
    private Context context;

    // Builds the popup dialog selected by id and wires its buttons to the game actions.
    public Dialog onCreateDialog(int id, List<Integer> list, PlayerCardBean pCard, List<Integer> propPositionList, boolean isMessy) {

        // Dialogs for ids 17 to 21 are built, shown and wired here. For the other ids, the dialog
        // is whatever setPopupDialogPropList or setPopupDialogPlayerList returns, and it is not
        // shown here. The return value is always the table screen's popup after the switch.
        log.info("onCreateDialog " + id);

        String titleDialog;
        PropertyRules propertyRules = new PropertyRules(activity);
        switch(id) {
            case 0:
                // Each property-list case passes its own trailing number (10, 11, 12, 13, 14, 16
                // to 20). Apart from the title, that number is the only argument that tells these
                // flows apart, so keep the numbers unique.
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList("Choose Property to Charge Rent", false, list, pCard, 10, isMessy));
                break;
            case 1:
            case 5:
            case 6:
            case 12:
            case 15:
                // Maps the dialog id to the player-list kind: 1→1, 5→2, 6→3, 12→4, 15→5. The outer
                // cases guarantee exactly one match, so idC never stays 0.
                int idC = 0;
                String titlePlayer = "Choose Player";
                switch (id){
                    case 1:
                        idC = 1;
                        titlePlayer += " For Rent";
                        break;
                    case 5:
                        idC = 2;
                        titlePlayer += " To Pay Debt";
                        break;
                    case 6:
                        idC = 3;
                        titlePlayer += " For Sly Deal";
                        break;
                    case 12:
                        idC = 4;
                        titlePlayer += " to Swap";
                        break;
                    case 15:
                        idC = 5;
                        titlePlayer += " For Deal Breaker";
                        break;
                }
                Constant.monopolyTableScreen.setPopupDialog(setPopupDialogPlayerList(titlePlayer, false, list, pCard, propPositionList, idC));
                break;
            case 3:
                titleDialog = null;
                if (pCard != null){
                    // Only card type 2 with type key 6 or 9 adds "For House" or "For Hotel". A
                    // null pCard or any other card gives plain "Choose Property".
                    if (pCard.getCardType() == 2 && pCard.getCardTypeKey() == 6){
                        titleDialog = "House";
                    } else if (pCard.getCardType() == 2 && pCard.getCardTypeKey() == 9){
                        titleDialog = "Hotel";
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Choose Property");
                if (titleDialog != null) {
                    sb.append(" For ").append(titleDialog);
                }
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 12, isMessy));
                break;
            case 4:
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose Property For Property Wildcard");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 11, isMessy));
                break;
            case 7:
                // Option 126 must hold the selected player's point-view index before ids 7 and 8.
                // Ids 13 and 14 read 145 and id 16 reads 152. A missing value makes the (int) cast
                // throw.
                int playSelected = (int) Constant.gameMethod.getActionOption(126);
                String pName = "?";
                Player player = PlayerService.findActivePlayerByPointView(playSelected);
                // An unmatched index leaves "?" as the name. For example, the title becomes
                // "Choose ?'s Property".
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Property");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 13, isMessy));
                break;
            case 8:
                playSelected = (int) Constant.gameMethod.getActionOption(126);
                pName = "?";
                player = PlayerService.findActivePlayerByPointView(playSelected);
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Property Card");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 14, isMessy));
                break;
            case 10:
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList("Choose Your Property to Swap", false, list, pCard, 16, isMessy));
                break;
            case 11:
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList("Choose Your Property Card to Swap", false, list, pCard, 17, isMessy));
                break;
            case 13:
                playSelected = (int) Constant.gameMethod.getActionOption(145);
                pName = "?";
                player = PlayerService.findActivePlayerByPointView(playSelected);
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Property to Swap with");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 18, isMessy));
                break;
            case 14:
                playSelected = (int) Constant.gameMethod.getActionOption(145);
                pName = "?";
                player = PlayerService.findActivePlayerByPointView(playSelected);
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Property card to Swap with");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 19, isMessy));
                break;
            case 16:
                playSelected = (int) Constant.gameMethod.getActionOption(152);
                pName = "?";
                player = PlayerService.findActivePlayerByPointView(playSelected);
                if (player != null){
                    pName = player.get_name();
                }
                titleDialog = null;
                sb = new StringBuilder();
                sb.append("Choose ").append(pName).append("'s Full Property Set");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                Constant.monopolyTableScreen.setPopupDialog(propertyRules.setPopupDialogPropList(titleDialog, false, list, pCard, 20, isMessy));
                break;
            case 17:
                log.info("POP_DIALOG_BANK_MONEY");
                final BankRules bankRules = new BankRules(activity);
                final PaymentRules paymentRules = new PaymentRules(activity);
                LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layout = R.layout.popup_dialog_money;

                final View layoutView = factory.inflate(layout, (ViewGroup) activity.findViewById(R.id.layout_root));
                TextView title = (TextView) layoutView.findViewById(R.id.text1);

                GridView gridview = (GridView) layoutView.findViewById(R.id.gridview);

                // For example, cards worth 2M and 5M give the title "Your Money: 7M".
                int total = PlayerCardService.findTotalMoneyValue(1);

                sb = new StringBuilder();
                sb.append("Your Money: ").append(total).append("M");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                log.info("titleM " + titleDialog);
                title.setText(titleDialog);

                TextView text2 = (TextView) layoutView.findViewById(R.id.text2);
                // Computed once when the dialog opens. The listeners capture this value, so later
                // state changes do not alter the amount shown in the warning or passed to
                // processPayment.
                final int TOTAL_PAY = paymentRules.paymentViaBankDialog(text2);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                builder2.setView(layoutView);

                /* get Dialog out from builder2 */
                final Dialog dialog = builder2.create();
                /* and set it as the table screen's popup dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialog);

                Button okButton = (Button) layoutView.findViewById(R.id.positiveButton);
                Button cancelButton = (Button) layoutView.findViewById(R.id.negativeButton);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialog.dismiss();
                        Constant.gameMethod.deleteActionOption(167);
                        bankRules.removeMoneyLayoutForPayment();

                        Player p = null;
                        Object object = Constant.gameMethod.getActionOption(105);
                        if (object != null){
                            p = PlayerService.findPlayer((String) object);
                        }
                        if (p != null){
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            StringBuilder sb = new StringBuilder();
                            sb.append("<b>").append(p.get_name()).append("</b>")
                                    .append(" ask you to pay total ").append("<b>").append(TOTAL_PAY).append("M").append("</b>").append(" for ")
                                    .append("<b>").append(Constant.actionEventName((int) Constant.gameMethod.getActionOption(110))).append("</b>")
                                    .append(". Tap ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>").append(" to pay");
                            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                            sb.delete(0, sb.length());
                            // Title and message are set first; then the warning popup is reopened
                            // through the overload that takes the activity. If option 105 names no
                            // player, nothing is reopened after cancel.
                            onCreateDialog(activity, 2, null);
                        }
                    }
                });

                // Option 167 drives the starting button state here; case 21 uses option 169
                // instead. With no entry, the positive button is labelled cancel, but it still
                // runs the OK listener below.
                if (Constant.gameMethod.getActionOption(167) != null){
                    okButton.setText(context.getResources().getString(R.string.ok));
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    okButton.setText(context.getResources().getString(R.string.cancel));
                    cancelButton.setVisibility(View.GONE);
                }

                gridview.setAdapter(new PopupMoneyAdapter(activity, list, text2, okButton, cancelButton));
                // Non-cancelable, so back presses and outside taps cannot close the dialog.
                // Closing always goes through a button listener that does the option cleanup.
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses both the table screen's current popup and this instance, which
                        // differ if another popup was registered after this one.
                        Constant.gameMethod.dismissPopUpDialog();
                        dialog.dismiss();
                        // Payment is processed only when checkAction(105) returns 105; otherwise
                        // the dialog just closes.
                        if (Constant.gameMethod.checkAction(105) == 105) {
                            paymentRules.processPayment(TOTAL_PAY);
                        }
                    }
                });

                /* END OF CASE */
                break;
            case 18:
                log.info("POP_DIALOG_PAYMENT_CONFIRMATION");
                LayoutInflater factoryConfirmation = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layoutConfirmation = R.layout.popup_dialog_money;

                final View layoutViewConfirmation = factoryConfirmation.inflate(layoutConfirmation, (ViewGroup) activity.findViewById(R.id.layout_root));
                TextView titleConfimation = (TextView) layoutViewConfirmation.findViewById(R.id.text1);

                GridView gridviewConfirmation = (GridView) layoutViewConfirmation.findViewById(R.id.gridview);

                int totalMoney = PlayerCardService.findTotalMoneyValue(1);
                int totalPropV = PlayerCardService.findTotalPropertyValue(1);

                sb = new StringBuilder();
                // Money and property values are summed. For example, 5M money plus 8M property
                // shows "Your total asset value: 13M".
                sb.append("Your total asset value: ").append(totalMoney + totalPropV).append("M");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                log.info("titleM " + titleDialog);
                titleConfimation.setText(titleDialog);

                TextView textConfimation2 = (TextView) layoutViewConfirmation.findViewById(R.id.text2);
                String payToPlayerAddressConfirmation = null;
                Object object = Constant.gameMethod.getActionOption(105);
                if (object != null){
                    payToPlayerAddressConfirmation = (String) object;
                }

                // A final copy is needed because payToPlayerAddressConfirmation is assigned twice.
                // Only an effectively final local can be captured by the listeners below.
                final String payToPlayerConfirmation = payToPlayerAddressConfirmation;

                final PaymentRules paymentConfRules = new PaymentRules(activity);
                final int TOTAL_PAY_CONFIRMATION = paymentConfRules.paymentConfirmationDialog(textConfimation2);

                AlertDialog.Builder builder2Confirmation = new AlertDialog.Builder(activity);
                builder2Confirmation.setView(layoutViewConfirmation);

                /* get Dialog out from builder2Confirmation */
                final Dialog dialogConfirmation = builder2Confirmation.create();
                /* and set it as the table screen's popup dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialogConfirmation);

                // This adapter gets no buttons, so the grid cannot change the button labels or
                // visibility.
                gridviewConfirmation.setAdapter(new PopupPaymentConfirmation(activity, list));
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();

                final int totPayConfirmation = TOTAL_PAY_CONFIRMATION;

                Button okButtonConfirmation = (Button) layoutViewConfirmation.findViewById(R.id.positiveButton);
                okButtonConfirmation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogConfirmation.dismiss();
                        // With no connection, payment is not sent. Options 169 and 167 are cleared
                        // and the request warning is shown again so the user can pick a payment
                        // again.
                        if (!Constant.gameMethod.isConnected()){
                            Constant.gameMethod.customToast(null, null, null,"Lost Connection. Try again!!!", false);
                            Constant.gameMethod.deleteActionOption(169);
                            Constant.gameMethod.deleteActionOption(167);
                            Player p = PlayerService.findPlayer(payToPlayerConfirmation);
                            if (p != null){
                                Constant.monopolyTableScreen.setDialogTitle("Warning");
                                StringBuilder sb = new StringBuilder();
                                sb.append("<b>").append(p.get_name()).append("</b>")
                                        .append(" ask you to pay total ").append("<b>").append(totPayConfirmation).append("M").append("</b>").append(" for ")
                                        .append("<b>").append(Constant.actionEventName((int) Constant.gameMethod.getActionOption(110))).append("</b>")
                                        .append(". Tap ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>").append(" to pay");
                                Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                                sb.delete(0, sb.length());
                                onCreateDialog(activity, 2, null);
                            }
                        } else {
                            paymentConfRules.updatePayment(payToPlayerConfirmation);
                        }
                    }
                });

                final Button cancelButtonConfirmation = (Button) layoutViewConfirmation.findViewById(R.id.negativeButton);
                // Unlike cases 17 and 21, cancel is always visible here, whatever the action
                // options hold.
                cancelButtonConfirmation.setVisibility(View.VISIBLE);

                cancelButtonConfirmation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogConfirmation.dismiss();
                        Constant.gameMethod.deleteActionOption(169);
                        Constant.gameMethod.deleteActionOption(167);

                        Player p = PlayerService.findPlayer(payToPlayerConfirmation);
                        if (p != null){
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            StringBuilder sb = new StringBuilder();
                            sb.append("<b>").append(p.get_name()).append("</b>")
                                    .append(" ask you to pay total ").append("<b>").append(totPayConfirmation).append("M").append("</b>").append(" for ")
                                    .append("<b>").append(Constant.actionEventName((int) Constant.gameMethod.getActionOption(110))).append("</b>")
                                    .append(". Tap ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>").append(" to pay");
                            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                            sb.delete(0, sb.length());
                            onCreateDialog(activity, 2, null);
                        }
                    }
                });

                /* END OF CASE */
                break;
            case 20:
                log.info("POP_DIALOG_DOUBLE_RENT");
                LayoutInflater factoryRent = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layoutRent = R.layout.popup_dialog_money;

                final View layoutViewRent = factoryRent.inflate(layoutRent, (ViewGroup) activity.findViewById(R.id.layout_root));
                TextView titleRent = (TextView) layoutViewRent.findViewById(R.id.text1);

                GridView gridviewRent = (GridView) layoutViewRent.findViewById(R.id.gridview);

                sb = new StringBuilder();
                sb.append("Click to use double rent card");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                titleRent.setText(titleDialog);

                TextView textInfo = (TextView) layoutViewRent.findViewById(R.id.text2);

                AlertDialog.Builder builder2Rent = new AlertDialog.Builder(activity);
                builder2Rent.setView(layoutViewRent);

                /* get Dialog out from builder2Rent */
                final Dialog dialogRent = builder2Rent.create();
                /* and set it as the table screen's popup dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialogRent);

                final DeckRules deckRules = new DeckRules(activity);
                final Button yesRentButton = (Button) layoutViewRent.findViewById(R.id.positiveButton);
                final Button noRentButton = (Button) layoutViewRent.findViewById(R.id.negativeButton);

                // Declining still clears both 167 and 132, so no earlier double-rent choice
                // carries into the confirmation. After that it continues exactly like the yes
                // button.
                noRentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogRent.dismiss();
                        Constant.gameMethod.deleteActionOption(167);
                        Constant.gameMethod.deleteActionOption(132);

                        // Code 0 means no confirmation is pending, so the hand goes straight to
                        // processHandToDeck2. Otherwise the flow moves on to the deal confirmation
                        // dialog (id 19) with a clone of pCard.
                        if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                            deckRules.processHandToDeck2();
                        } else {
                            if (pCard != null) {
                                // pCard is captured by these anonymous listeners, so it must stay
                                // effectively final; assigning it anywhere in this method would
                                // stop this code from compiling. When the confirmation code is
                                // non-zero and pCard is null, neither button of the double-rent
                                // dialog continues the flow.
                                Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
                            }
                        }
                    }
                });

                // With option 167 present, the positive button reads "yes" and the negative one is
                // shown. Without it, the positive button reads "no" and is the only button. Both
                // buttons receive the adapter and may change later.
                if (Constant.gameMethod.getActionOption(167) != null){
                    yesRentButton.setText(context.getResources().getString(R.string.yes));
                    noRentButton.setVisibility(View.VISIBLE);
                } else {
                    yesRentButton.setText(context.getResources().getString(R.string.no));
                    noRentButton.setVisibility(View.GONE);
                }

                gridviewRent.setAdapter(new PopupDoubleRentAdapter(activity, list, textInfo, yesRentButton, noRentButton));
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();

                yesRentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogRent.dismiss();
                        Object tampung = Constant.gameMethod.getActionOption(167);
                        if (tampung != null) {
                            // Option 167 must hold a list of Integer keys. The raw cast means any
                            // other element type fails only when the loop unboxes it.
                            List<Integer> tampungList = (List) tampung;
                            for (int key : tampungList) {
                                // Each selected key becomes its own option 132 entry. Option 167
                                // is removed only after all of them are stored, so a key list that
                                // is present but empty just clears 167.
                                ActionOptionBean actionOptionBean = new ActionOptionBean(132, "", key);
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                            }
                            Constant.gameMethod.deleteActionOption(167);
                        }

                        if (Constant.monopolyTableScreen.getConfirmationCode() == 0){
                            deckRules.processHandToDeck2();
                        } else {
                            if (pCard != null) {
                                Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
                            }
                        }
                    }
                });

                /* END OF CASE */
                break;
            case 21:
                log.info("POP_DIALOG_PROPERTY_PAYMENT");
                LayoutInflater factoryProp = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layoutProp = R.layout.popup_dialog_money;

                final View layoutViewProp = factoryProp.inflate(layoutProp, (ViewGroup) activity.findViewById(R.id.layout_root));
                TextView titleProp = (TextView) layoutViewProp.findViewById(R.id.text1);

                GridView gridviewProp = (GridView) layoutViewProp.findViewById(R.id.gridview);

                // Only property value is shown. For example, properties worth 3M and 4M give
                // "Total of your property value: 7M".
                int totalProp = PlayerCardService.findTotalPropertyValue(1);

                sb = new StringBuilder();
                sb.append("Total of your property value: ").append(totalProp).append("M");
                titleDialog = sb.toString();
                sb.delete(0, sb.length());
                log.info("titleM " + titleDialog);
                titleProp.setText(titleDialog);

                TextView textPay = (TextView) layoutViewProp.findViewById(R.id.text2);

                final PaymentRules paymentRulesProp = new PaymentRules(activity);
                // Uses the same amount calculation as the bank-money dialog (case 17).
                final int TOTAL_PAY_PROP = paymentRulesProp.paymentViaBankDialog(textPay);

                AlertDialog.Builder builder2Prop = new AlertDialog.Builder(activity);
                builder2Prop.setView(layoutViewProp);

                /* get Dialog out from builder2Prop */
                final Dialog dialogProp = builder2Prop.create();
                /* and set it as the table screen's popup dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialogProp);

                final Button okButtonPay = (Button) layoutViewProp.findViewById(R.id.positiveButton);
                final Button cancelButtonPay = (Button) layoutViewProp.findViewById(R.id.negativeButton);

                cancelButtonPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogProp.dismiss();
                        Constant.gameMethod.deleteActionOption(169);

                        Player p = null;
                        Object object = Constant.gameMethod.getActionOption(105);
                        if (object != null){
                            p = PlayerService.findPlayer((String) object);
                        }
                        if (p != null){
                            Constant.monopolyTableScreen.setDialogTitle("Warning");
                            StringBuilder sb = new StringBuilder();
                            sb.append("<b>").append(p.get_name()).append("</b>")
                                    .append(" ask you to pay total ").append("<b>").append(TOTAL_PAY_PROP).append("M").append("</b>").append(" for ")
                                    .append("<b>").append(Constant.actionEventName((int) Constant.gameMethod.getActionOption(110))).append("</b>")
                                    .append(". Tap ").append("<b>").append("Money").append("</b>").append(" or ").append("<b>").append("Property").append("</b>").append(" to pay");
                            Constant.monopolyTableScreen.setDialogMessage(sb.toString());
                            sb.delete(0, sb.length());
                            onCreateDialog(activity, 2, null);
                        }
                    }
                });

                // Property payment keys its buttons on option 169, and its cancel clears only 169.
                // Case 17 uses 167 for both.
                if (Constant.gameMethod.getActionOption(169) != null){
                    okButtonPay.setText(context.getResources().getString(R.string.ok));
                    cancelButtonPay.setVisibility(View.VISIBLE);
                } else {
                    okButtonPay.setText(context.getResources().getString(R.string.cancel));
                    cancelButtonPay.setVisibility(View.GONE);
                }

                gridviewProp.setAdapter(new PopupPropertyPaymentAdapter(activity, list, textPay, okButtonPay, cancelButtonPay));
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();

                okButtonPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogProp.dismiss();
                        if (Constant.gameMethod.checkAction(105) == 105) {
                            paymentRulesProp.processPayment(TOTAL_PAY_PROP);
                        }
                    }
                });

                /* END OF CASE */
                break;
            case 19:
                log.info("POP_DIALOG_DEAL_CONFIRMATION");
                LayoutInflater factoryDealConf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View dealConfView = factoryDealConf.inflate(R.layout.popup_ask_permission, (ViewGroup) activity.findViewById(R.id.layout_root));
                AlertDialog.Builder buildDealConf = new AlertDialog.Builder(activity);

                List<PlayerCardBean> beanList1 = null;
                List<PlayerCardBean> beanList2 = null;

                sb = new StringBuilder();
                int amountToPay = 0;
                // The confirmation code picks the message and preview cards: 1 rent, 2 debt
                // collection, 3 Sly Deal, 4 forced deal, 5 Deal Breaker, 6 put to bank. Every code
                // clones pCard, so id 19 needs a non-null pCard. Any other code leaves the message
                // empty and shows no cards.
                switch (Constant.monopolyTableScreen.getConfirmationCode()){
                    case 1:
                        Object whoPayObject = Constant.gameMethod.getActionOption(111);
                        if (whoPayObject != null) {
                            object = Constant.gameMethod.getActionOption(108);
                            if (object != null) {
                                amountToPay = (int) object;
                            }
                            Player p = PlayerService.findPlayer((String) whoPayObject);
                            if (p != null) {
                                // When option 111 names no player, the message asks to charge
                                // without a name. When option 111 is absent, the message stays
                                // empty.
                                sb.append("Are you sure choose ").append(p.get_name()).append(" to pay ").append(amountToPay).append("M").append(" for ").append(Constant.actionEventName(11));
                            } else {
                                sb.append("Are you sure to charge ").append(amountToPay).append("M").append(" for ").append(Constant.actionEventName(11));
                            }
                        }

                        /* check double rent card */
                        object = Constant.gameMethod.getActionOption(132);
                        // Option 132 is read here as a list of cards, and the first entry must
                        // exist when the option is set.
                        if (object != null){
                            beanList2 = (List<PlayerCardBean>) object;
                            PlayerCardBean pcb = beanList2.get(0);
                            pcb = (PlayerCardBean) pcb.clone();
                            if (pcb.getCardType() == 2 && pcb.getCardTypeKey() == 2){
                                // Needs a non-null pCard. Option 137 is set from the card being
                                // played, not from the double-rent entry.
                                ActionOptionBean actionOptionBean = new ActionOptionBean(137, "", pCard.getCardKey());
                                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                                if (amountToPay > 0){
                                    // Doubles once per entry in option 132. For example, 3M with
                                    // two entries shows (3 * 2) * 2 = 12M. Only the first entry's
                                    // type (card type 2, key 2) is checked. The text is added only
                                    // when the amount is above 0.
                                    sb.append(". You double the rent to ").append((amountToPay * 2) * beanList2.size()).append("M");
                                }
                            }
                        }

                        object = Constant.gameMethod.getActionOption(160);
                        if (object != null){
                            // Option 160 is a property position looked up for player position 1.
                            beanList1 = PlayerCardService.findPropertyByPropertyPosition(1, (int) object);
                        }
                        Constant.gameMethod.customConfirmation(dealConfView, beanList1, beanList2, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 2:
                        whoPayObject = Constant.gameMethod.getActionOption(111);
                        if (whoPayObject != null) {
                            object = Constant.gameMethod.getActionOption(108);
                            if (object != null) {
                                amountToPay = (int) object;
                            }
                            Player p = PlayerService.findPlayer((String) whoPayObject);
                            if (p != null) {
                                sb.append("Are you sure choose ").append(p.get_name()).append(" to pay ").append(amountToPay).append("M").append(" for ").append(Constant.actionEventName(5));
                            }
                        }
                        Constant.gameMethod.customConfirmation(dealConfView, null, null, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 3:
                        // The name prefix is added only while option 124 is set. The looked-up
                        // player is then used without a null check.
                        if (Constant.gameMethod.getActionOption(124) != null) {
                            Player p = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(126));
                            sb.append("Are you sure choose ").append(p.get_name()).append(" for ").append(Constant.actionEventName(4));
                        }
                        // Option 130 must hold the chosen card's key. The preview shows that one
                        // card when it is found.
                        PlayerCardBean pcb = PlayerCardService.findPlayerCardByKey((int) Constant.gameMethod.getActionOption(130));
                        if (pcb != null){
                            beanList1 = new ArrayList<>();
                            beanList1.add((PlayerCardBean) pcb.clone());
                        }
                        Constant.gameMethod.customConfirmation(dealConfView, beanList1, null, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 4:
                        // Options 143 and 147 hold the two card keys being swapped. Each side gets
                        // its own one-card preview list.
                        if (Constant.gameMethod.getActionOption(139) != null) {
                            Player p = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(145));
                            sb.append("Are you sure choose ").append(p.get_name()).append(" for ").append(Constant.actionEventName(7));
                        }
                        pcb = PlayerCardService.findPlayerCardByKey((int) Constant.gameMethod.getActionOption(143));
                        if (pcb != null){
                            beanList1 = new ArrayList<>();
                            beanList1.add((PlayerCardBean) pcb.clone());
                            // The clone is added to the list before clear() is called on the
                            // looked-up bean.
                            pcb.clear();
                        }
                        pcb = PlayerCardService.findPlayerCardByKey((int) Constant.gameMethod.getActionOption(147));
                        if (pcb != null){
                            beanList2 = new ArrayList<>();
                            beanList2.add((PlayerCardBean) pcb.clone());
                            pcb.clear();
                        }
                        Constant.gameMethod.customConfirmation(dealConfView, beanList1, beanList2, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 5:
                        object = Constant.gameMethod.getActionOption(152);
                        if (Constant.gameMethod.getActionOption(150) != null){
                            Player p = PlayerService.findActivePlayerByPointView((int) object);
                            sb.append("Are you sure choose ").append(p.get_name()).append(" for ").append(Constant.actionEventName(10));
                        }
                        // Falls back to position 0 when option 152 is missing or names no active
                        // player.
                        int playerPosition = 0;
                        if (object != null) {
                            Player playerSelected = PlayerService.findActivePlayerByPointView((int) object);
                            if (playerSelected != null){
                                playerPosition = playerSelected.getIndexPosition();
                            }
                        }

                        // Option 153 must be set, or the (int) cast throws.
                        beanList1 = PlayerCardService.findPropertyByPropertyPosition(playerPosition, (int) Constant.gameMethod.getActionOption(153));
                        Constant.gameMethod.customConfirmation(dealConfView, beanList1, null, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    case 6:
                        sb.append("Are you sure to put this card to bank?");
                        Constant.gameMethod.customConfirmation(dealConfView, null, null, (PlayerCardBean) pCard.clone(), sb.toString());
                        break;
                    default: break;
                }
                sb.delete(0, sb.length());
                buildDealConf.setView(dealConfView);
                /* get Dialog out from buildDealConf */
                final Dialog dialogDealConf = buildDealConf.create();
                final Button yesButton = (Button) dealConfView.findViewById(R.id.positiveButton);

                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This instance is dismissed before the table screen's popup, so this
                        // dialog closes even if another popup was registered meanwhile.
                        dialogDealConf.dismiss();
                        Constant.gameMethod.dismissPopUpDialog();
                        log.info("yesButton clicked");

                        // Disconnected path. The user goes back to the selection step for the
                        // current code. Only code 6 resets the confirmation code here; codes 1 to
                        // 5 keep it for the repeated selection.
                        if (!Constant.gameMethod.isConnected()){
                            Constant.gameMethod.customToast(null, null, null,"Lost Connection. Try again!!!", false);
                        /* recall for new selection */
                            switch (Constant.monopolyTableScreen.getConfirmationCode()){
                                case 1:
                                    recallSelectionForRent((PlayerCardBean) pCard.clone());
                                    break;
                                case 2:
                                    recallSelectionForDebt();
                                    break;
                                case 3:
                                    SlyDealRules slyDealRules = new SlyDealRules(activity);
                                    slyDealRules.recallSelectionForSlyDeal();
                                    break;
                                case 4:
                                    ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                                    forcedDealRules.recallSelectionForForceDeal();
                                    break;
                                case 5:
                                    DealBreakerRules dealBreakerRules = new DealBreakerRules(activity);
                                    dealBreakerRules.recallSelectionForDealBreaker();
                                    break;
                                case 6:
                                    /* reset confirmation code */
                                    Constant.monopolyTableScreen.setConfirmationCode(0);
                                    SaveSharedPreference.setPrefInProgress(context, false) ;
                                    break;
                                default: break;
                            }
                        } else {
                            // Connected path. Before acting, each code checks that the chosen
                            // player can still be found. If not, it toasts and sends the user back
                            // to selection. After this switch the confirmation code is reset to 0
                            // for every case, including the recall branches.
                            switch (Constant.monopolyTableScreen.getConfirmationCode()){
                                case 1:
                                    String who = (String) Constant.gameMethod.getActionOption(111);
                                    Player rentSelectedOtherPlayer = PlayerService.findPlayer(who);
                                    // Rent goes ahead when option 111 holds "ALL" or names a
                                    // player whose getPlayActive() is 1. Any other target,
                                    // including one no longer found, sends the user back to rent
                                    // selection.
                                    if ( (who != null && who.equals("ALL")) || (rentSelectedOtherPlayer != null && rentSelectedOtherPlayer.getPlayActive() == 1)) {
                                        DeckRules deckRules = new DeckRules(activity);
                                        deckRules.processHandToDeck2();
                                    } else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                        /* recall for new selection */
                                        recallSelectionForRent((PlayerCardBean) pCard.clone());
                                    }
                                    /* END OF CASE */
                                    break;
                                case 2:
                                    Player debtSelectedOtherPlayer = PlayerService.findPlayer((String)  Constant.gameMethod.getActionOption(111));
                                    if (debtSelectedOtherPlayer != null && debtSelectedOtherPlayer.getPlayActive() == 1) {
                                        /* continue debt collector process */
                                        debtCollectorAskOnePlayerToPay();
                                    } else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                    /* recall for new selection */
                                        recallSelectionForDebt();
                                    }
                                    /* END OF CASE */
                                    break;
                                // Sly Deal, forced deal and Deal Breaker check only that a player
                                // is still found at the stored point-view index (options 126, 145,
                                // 152).
                                case 3:
                                    final SlyDealRules slyDealRules = new SlyDealRules(activity);
                                    Player slyDealSelectedOtherPlayer = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(126));
                                    if (slyDealSelectedOtherPlayer != null) {
                                        /* continue Sly Deal Process */
                                        slyDealRules.processSlyDealIndex((int) Constant.gameMethod.getActionOption(130));
                                    } else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                    /* recall for new selection */
                                        slyDealRules.recallSelectionForSlyDeal();
                                    }
                                    /* END OF CASE */
                                    break;
                                case 4:
                                    Player forcedDealSelectedOtherPlayer = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(145));
                                    if (forcedDealSelectedOtherPlayer != null) {
                                        ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                                        forcedDealRules.processForcedDealPropIndex(2);
                                    } else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                        /* recall for new selection */
                                        ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                                        forcedDealRules.recallSelectionForForceDeal();
                                    }
                                    /* END OF CASE */
                                    break;
                                case 5:
                                    DealBreakerRules dealBreakerRules = new DealBreakerRules(activity);
                                    Player dealBreakerSelectedOtherPlayer = PlayerService.findActivePlayerByPointView((int) Constant.gameMethod.getActionOption(152));
                                    if (dealBreakerSelectedOtherPlayer != null) {
                                        dealBreakerRules.processDealBreaker();
                                    }else {
                                        customToast(null, null, null,"Your selected player has leave the game. Please choose again!", true);
                                        /* recall for new selection */
                                        dealBreakerRules.recallSelectionForDealBreaker();
                                    }
                                    /* END OF CASE */
                                    break;
                                // Marks the game in progress while the card is sent to the bank.
                                // The cancel and disconnected paths set this flag to false
                                // instead.
                                case 6:
                                    /* reset confirmation code */
                                    Constant.monopolyTableScreen.setConfirmationCode(0);
                                    SaveSharedPreference.setPrefInProgress(context, true) ;
                                    setTurnAction(100, getTurnAction(100), -1);
                                    new AsyncTaskRunner(activity).execute(String.valueOf(104), Constant.monopolyTableScreen.getGson().toJson(pCard.clone()), String.valueOf(true));

                                    ActionOptionBean bean = new ActionOptionBean(174, "false", 0);
                                    Constant.gameMethod.setActionOption(bean.clone());

                                    break;
                                default: break;
                            }
                            /* reset confirmation code */
                            Constant.monopolyTableScreen.setConfirmationCode(0);
                        }
                    }
                });
                Button noButton = (Button) dealConfView.findViewById(R.id.negativeButton);
                noButton.setVisibility(View.VISIBLE);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Constant.gameMethod.dismissPopUpDialog();
                        dialogDealConf.dismiss();
                        // Declining sends every code except 6 back to its selection step without
                        // resetting the confirmation code. Code 6 resets it and clears the
                        // in-progress flag.
                        switch (Constant.monopolyTableScreen.getConfirmationCode()){
                            case 1:
                            /* recall for new selection */
                                recallSelectionForRent((PlayerCardBean) pCard.clone());
                                /* END OF CASE */
                                break;
                            case 2:
                            /* recall for new selection */
                                recallSelectionForDebt();
                                /* END OF CASE */
                                break;
                            case 3:
                            /* recall for new selection */
                                SlyDealRules slyDealRules = new SlyDealRules(activity);
                                slyDealRules.recallSelectionForSlyDeal();
                                /* END OF CASE */
                                break;
                            case 4:
                            /* recall for new selection */
                                ForcedDealRules forcedDealRules = new ForcedDealRules(activity);
                                forcedDealRules.recallSelectionForForceDeal();
                                /* END OF CASE */
                                break;
                            case 5:
                            /* recall for new selection */
                                DealBreakerRules dealBreakerRules = new DealBreakerRules(activity);
                                dealBreakerRules.recallSelectionForDealBreaker();
                                /* END OF CASE */
                                break;
                            case 6:
                                /* reset confirmation code */
                                Constant.monopolyTableScreen.setConfirmationCode(0);
                                SaveSharedPreference.setPrefInProgress(context, false) ;
                                /* END OF CASE */
                                break;
                            default: break;
                        }
                    }
                });

                /* show dialog */
                Constant.monopolyTableScreen.setPopupDialog(dialogDealConf);
                Constant.monopolyTableScreen.getPopupDialog().setCancelable(false);
                Constant.monopolyTableScreen.getPopupDialog().show();
                /* END OF CASE */
                break;
            // Ids without a case here (for example 2 and 9) clear the popup, so this method then
            // returns null.
            default:
                Constant.monopolyTableScreen.setPopupDialog(null);
                break;
        } // END OF SWITCH CASE

        return Constant.monopolyTableScreen.getPopupDialog();
    }
}
