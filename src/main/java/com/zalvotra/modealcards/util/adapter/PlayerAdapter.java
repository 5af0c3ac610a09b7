/*
 * Lists candidate players, one row per point view, as radio rows in a popup, and turns the pick
 * into action options for one of five action types. The constructor takes the first element after
 * Constant.ShuffleArray as a default and stores it through Constant.gameMethod.setActionOption, so
 * defaults exist before any tap, then calls checkIdle. A tap on a row or its radio calls
 * startProcess, which dismisses the popup, replaces or deletes those defaults with the real pick,
 * and then opens the next dialog or processes rent. Types 3 to 5 share the player-to-property map
 * the constructor reads with startProcess.
 */
package com.zalvotra.modealcards.util.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.service.PlayerService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerAdapter extends BaseAdapter {

    private static Logger log = LoggerFactory.getLogger(PlayerAdapter.class);
    /**
     * Point-view values of the candidate players, one per row; getView and startProcess both map a
     * row position back to a player through this list.
     */
    private List<Integer> elements;
    private AppCompatActivity activity;
    private PlayerCardBean pCard;
    /**
     * Property positions used only by action type 1: the constructor draws a default from them,
     * and startProcess passes the whole list to processRent.
     */
    private List<Integer> propPositions;
    /**
     * Selects the branch in both the constructor and startProcess; values 1 to 5 have branches,
     * and any other value stores nothing and only reaches checkIdle.
     */
    private int actionType;

    /**
     * Maps a player's point view to that player's property positions; it is read from action
     * option 125, 141 or 151 for types 3, 4 and 5, and startProcess looks the tapped player up in
     * it.
     */
    private SparseArray<List<Integer>> playerPropPositionMap;

    public PlayerAdapter(AppCompatActivity activity, List<Integer> elements, PlayerCardBean pCard, List<Integer> propPositions, int actionType) {
        super();
        this.elements = elements;
        this.activity = activity;
        this.pCard = pCard;
        this.propPositions = propPositions;
        this.actionType = actionType;
        // Element 0 of the array returned by Constant.ShuffleArray becomes the default player; for
        // example, elements [2, 4, 5] returned as [5, 2, 4] give default 5.
        int[] array = Constant.convertIntegers(elements);
        array = Constant.ShuffleArray(array);
        switch (actionType) {
            // Type 1 stores three defaults: option 115 the player, 116 a property position drawn
            // the same way from propPositions, and 117 this card's key. startProcess deletes all
            // three once the user picks.
            case 1:
                ActionOptionBean actionOptionBean = new ActionOptionBean(115, "", array[0]);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                int[] arrayProp = Constant.convertIntegers(propPositions);
                arrayProp = Constant.ShuffleArray(arrayProp);
                actionOptionBean = new ActionOptionBean(116, "", arrayProp[0]);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                actionOptionBean = new ActionOptionBean(117, "", pCard.getCardKey());
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                break;
            // Type 2 stores the default player's address under option 111, and stores nothing when
            // no active player sits at that point view.
            case 2:
                Player player = PlayerService.findActivePlayerByPointView(array[0]);
                if (player != null) {
                    String playerAddress = player.get_address();
                    actionOptionBean = new ActionOptionBean(111, playerAddress, 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                }
                break;
            // Type 3 stores the default player under 126, loads the map from option 125, then
            // stores one of that player's property positions under 127. Types 4 and 5 repeat this
            // pattern with ids 145, 141 and 146, and 152, 151 and 153.
            case 3:
                actionOptionBean = new ActionOptionBean(126, "", array[0]);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                Object object = Constant.gameMethod.getActionOption(125);
                if (object != null) {
                    playerPropPositionMap = (SparseArray<List<Integer>>) object;
                }
                int index = array[0];
                List<Integer> propPostionSelected = playerPropPositionMap.get(index);
                // A missing or empty property list for the default player means no default
                // property option is stored.
                if (propPostionSelected != null && propPostionSelected.size() > 0) {
                    array = Constant.convertIntegers(propPostionSelected);
                    array = Constant.ShuffleArray(array);
                    actionOptionBean = new ActionOptionBean(127, "", array[0]);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                }
                break;
            case 4:
                actionOptionBean = new ActionOptionBean(145, "", array[0]);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                object = Constant.gameMethod.getActionOption(141);
                if (object != null) {
                    playerPropPositionMap = (SparseArray<List<Integer>>) object;
                }
                index = array[0];
                propPostionSelected = playerPropPositionMap.get(index);
                if (propPostionSelected != null && propPostionSelected.size() > 0) {
                    array = Constant.convertIntegers(propPostionSelected);
                    array = Constant.ShuffleArray(array);
                    actionOptionBean = new ActionOptionBean(146, "", array[0]);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                }
                break;
            case 5:
                actionOptionBean = new ActionOptionBean(152, "", array[0]);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
                object = Constant.gameMethod.getActionOption(151);
                if (object != null) {
                    playerPropPositionMap = (SparseArray<List<Integer>>) object;
                }
                index = array[0];
                propPostionSelected = playerPropPositionMap.get(index);
                if (propPostionSelected != null && propPostionSelected.size() > 0) {
                    array = Constant.convertIntegers(propPostionSelected);
                    array = Constant.ShuffleArray(array);
                    actionOptionBean = new ActionOptionBean(153, "", array[0]);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                }
                break;
            default:
                break;
        }

        // Runs for every action type once its defaults are stored, passing the table screen's
        // current popup dialog.
        Constant.gameMethod.checkIdle(null, Constant.monopolyTableScreen.getPopupDialog());
    }

    public int getCount() {
        return elements.size();
    }

    public Object getItem(int position) {
        return elements.get(position);
    }

    /**
     * Rows have no identity other than their index, so the position doubles as the id.
     */
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent view, which is what the InflateParams suppression on this
            // method covers.
            convertView = inflater.inflate(R.layout.popup_radio_content, null);
            holder = new ViewHolder();
            holder.radio = (RadioButton) convertView.findViewById(R.id.radioSelect);
            holder.playerName = (TextView) convertView.findViewById(R.id.categoryText);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        log.info("Position " + position + " player size " + elements.size() + " elements.get(position) " + elements.get(position));
        String player = null;
        // The row is filled only when an active player sits at this point view; otherwise the view
        // is returned without its text or listeners being set.
        Player oPlayer = PlayerService.findActivePlayerByPointView(elements.get(position));
        if (oPlayer != null) {
            log.info("address " + oPlayer.get_address());
            log.info("name " + oPlayer.get_name());
            StringBuilder sb = new StringBuilder();
            // Builds a label such as "Player : Alice", with a space before the colon.
            sb.append("Player ").append(": ").append(oPlayer.get_name());
            player = sb.toString();
            sb.delete(0, sb.length());
            log.info("Position " + position + " player size " + elements.size() + " player " + player);
            holder.playerName.setText(player);
            // The radio and the whole row both call startProcess with the same position, so
            // tapping either one makes the same choice.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startProcess(position);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startProcess(position);
                }
            });
            convertView.setPadding(0, 0, 0, 10);
        }
        return convertView;
    }

    /**
     * The click sound and popup dismissal happen for every tap, before the branch and even if no
     * player or property is found.
     */
    private void startProcess(int position) {
        Constant.gameMethod.startPlayingMediaPlayer(R.raw.tiny_button_click, false);
        Constant.gameMethod.dismissPopUpDialog();
        switch (actionType) {
            // Type 1 drops the three constructor defaults, stores the chosen player's address
            // under 111, and processes rent with propPositions and a clone of the card; nothing
            // past the deletes happens if no active player is found.
            case 1:
                Constant.gameMethod.deleteActionOption(115);
                Constant.gameMethod.deleteActionOption(116);
                Constant.gameMethod.deleteActionOption(117);
                Player oPlayer = PlayerService.findActivePlayerByPointView(elements.get(position));
                if (oPlayer != null) {
                    String playerAddress = oPlayer.get_address();
                    ActionOptionBean actionOptionBean = new ActionOptionBean(111, playerAddress, 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    Constant.gameMethod.processRent(propPositions, (PlayerCardBean) pCard.clone());
                }
                break;
            // Type 2 stores the chosen player's address under 111 and opens dialog 19 with a clone
            // of the card.
            case 2:
                oPlayer = PlayerService.findActivePlayerByPointView(elements.get(position));
                if (oPlayer != null) {
                    String playerAddress = oPlayer.get_address();
                    ActionOptionBean actionOptionBean = new ActionOptionBean(111, playerAddress, 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());

                    Constant.gameMethod.onCreateDialog(19, null, (PlayerCardBean) pCard.clone(), null, false);
                }
                break;
            // Type 3 overwrites the default under 126 with the tapped point view and opens dialog
            // 7 with that player's property positions. Type 4 uses 145 and dialog 13 without a
            // card, and type 5 uses 152 and dialog 16.
            case 3:
                // A player with no entry in the map makes the tap do nothing beyond the click
                // sound and dismissal.
                if (playerPropPositionMap.get(elements.get(position)) != null) {
                    ActionOptionBean actionOptionBean = new ActionOptionBean(126, "", elements.get(position));
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    int index = elements.get(position);
                    List<Integer> propPostionSelected = playerPropPositionMap.get(index);
                    if (propPostionSelected != null && propPostionSelected.size() > 0)
                        Constant.gameMethod.onCreateDialog(7, propPostionSelected, (PlayerCardBean) pCard.clone(), null, false);
                }
                break;
            case 4:
                if (playerPropPositionMap.get(elements.get(position)) != null) {
                    ActionOptionBean actionOptionBean = new ActionOptionBean(145, "", elements.get(position));
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    int index = elements.get(position);
                    List<Integer> propPostionSelected = playerPropPositionMap.get(index);
                    if (propPostionSelected != null && propPostionSelected.size() > 0)
                        Constant.gameMethod.onCreateDialog(13, propPostionSelected, null, null, false);
                }
                break;
            case 5:
                if (playerPropPositionMap.get(elements.get(position)) != null) {
                    ActionOptionBean actionOptionBean = new ActionOptionBean(152, "", elements.get(position));
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                    int index = elements.get(position);
                    List<Integer> propPostionSelected = playerPropPositionMap.get(index);
                    if (propPostionSelected != null && propPostionSelected.size() > 0)
                        Constant.gameMethod.onCreateDialog(16, propPostionSelected, (PlayerCardBean) pCard.clone(), null, false);
                }
                break;
            default:
                break;
        }
    }

    private class ViewHolder {
        RadioButton radio;
        TextView playerName;
    }
}
