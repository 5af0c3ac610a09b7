/*
 * Shows a modal dialog for renaming the player at a given address. The dialog is built on the main
 * looper and stored in the shared Constant.changeNameDialog. When the user saves, the name is
 * trimmed and must be 3 to 8 characters long. A valid name is then sent to the other players as a
 * JSON sync message, stored locally under the device key Constant.IMEI, and shown in the game
 * screen through Constant.gameMethod.
 */
package com.zalvotra.modealcards.util;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.SavedNameBean;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SavedNameService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChangeNameDialog {

    private static Logger log = LoggerFactory.getLogger(ChangeNameDialog.class);

    Dialog showDialog(final AppCompatActivity activity, final String playerAddress) {

        // The dialog is built inside a runnable posted to the main looper, so this method can be
        // called from any thread. The work runs only after the method has already returned.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                // custom dialog
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog cannot be cancelled, so it closes only through the save path below.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.popup_change_name);

                // Publishing the dialog in a shared static lets other code reach it, for example
                // Constant.gameMethod.dismissChangeNameDialog.
                Constant.changeNameDialog = dialog;

                final EditText changeName = (EditText) Constant.changeNameDialog.findViewById(R.id.etName);
                log.info("showDialog playerAddress: " + playerAddress);
                final Player player = PlayerService.findPlayer(playerAddress);

                // The field is prefilled with the current name only when the address resolves to a
                // player; otherwise it starts empty.
                if (player != null) {
                    log.info("playerAddress: " + player.get_address() + " Name " + player.get_name());
                    changeName.setText(player.get_name());
                    changeName.invalidate();
                }

                Button saveButton = (Button) Constant.changeNameDialog.findViewById(R.id.positiveButton);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (changeName.getText() != null && changeName.getText().length() > 0) {
                            String name = changeName.getText().toString().trim();
                            log.info("saveButton clicked playerAddress: " + playerAddress + " changeName " + name);
                            // The length is checked after trimming. For example, "  Al  " becomes
                            // "Al", which has length 2 and is rejected with the toast, while
                            // "Robert" (length 6) is accepted.
                            if (name.length() > 2 && name.length() < 9) {
                                // The player is looked up again at click time. If the address no
                                // longer resolves, the dialog simply closes without sending or
                                // saving anything.
                                Player player = PlayerService.findPlayer(playerAddress);
                                if (player != null) {
                                    dialog.dismiss();
                                    Constant.gameMethod.dismissChangeNameDialog();
                                    try {
                                        JSONArray jsonArray = new JSONArray();
                                        // The first array entry uses "115" as both key and value.
                                        // The who and name entries follow it in that order.
                                        jsonArray.put(new JSONObject().put(String.valueOf(115), String.valueOf(115)));
                                        jsonArray.put(new JSONObject().put("sync_who", playerAddress));
                                        jsonArray.put(new JSONObject().put("sync_name", name));

                                        log.info("send changeName " + name);
                                        StringBuilder sb = new StringBuilder();
                                        // The tag has the form NAME_<address>_1, built from the
                                        // address stored on the found player.
                                        sb.append("NAME").append("_").append(player.get_address()).append("_").append(1);
                                        Constant.gameMethod.sendMessage(jsonArray, 0, sb.toString());
                                        sb.delete(0, sb.length());

                                        // The saved name is keyed by the device value
                                        // Constant.IMEI rather than by the player address. An
                                        // existing record keeps its other fields and only the name
                                        // changes, while a new record starts with zero counters.
                                        SavedNameBean savedNameBean = SavedNameService.findPlayer(Constant.IMEI);
                                        if (savedNameBean != null) {
                                            savedNameBean.setName(name);
                                            SavedNameService.updatePlayer(savedNameBean);
                                        } else {
                                            savedNameBean = new SavedNameBean(Constant.IMEI, name, 0, 0, 0L);
                                            SavedNameService.insertPlayer(savedNameBean);
                                        }

                                        // The on-screen name is shown in upper case, so "bob" is
                                        // displayed as "BOB".
                                        Constant.gameMethod.getTvPlayerName().setText(Html.fromHtml(name.trim().toUpperCase()));
                                        Constant.gameMethod.setChangePlayerName(playerAddress, name);
                                    } catch (JSONException e) {
                                        // A JSONException can only come from building the array.
                                        // If one is thrown, the dialog has already been dismissed,
                                        // but no message is sent and the saved and displayed names
                                        // stay unchanged.
                                        e.printStackTrace();
                                    }
                                } else {
                                    dialog.dismiss();
                                    Constant.gameMethod.dismissChangeNameDialog();
                                }
                            } else {
                                Constant.gameMethod.customToast(null, null, null, "Your name too long. Min. 3 Characters and max. 8 Characters!", true);
                            }
                        }
                    }
                });
                Constant.changeNameDialog.show();
            }
        });

        // This returns whatever the shared field holds at return time. Because the runnable above
        // has not run yet, that is the dialog from an earlier call, or the field's previous value.
        return Constant.changeNameDialog;
    }
}
