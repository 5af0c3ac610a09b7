package com.zalvotra.modealcards.util;
import android.content.Context;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import com.zalvotra.modealcards.comm.bean.Player;
import com.zalvotra.modealcards.util.bean.ActionOptionBean;
import com.zalvotra.modealcards.util.bean.ChatBean;
import com.zalvotra.modealcards.util.bean.PendingSequenceCodeBean;
import com.zalvotra.modealcards.util.bean.PlayerCardBean;
import com.zalvotra.modealcards.util.bean.SaveRecordBean;
import com.zalvotra.modealcards.util.bean.SequenceCodeBean;
import com.zalvotra.modealcards.util.service.ActionOptionService;
import com.zalvotra.modealcards.util.service.PendingSequenceCodeService;
import com.zalvotra.modealcards.util.service.PlayerCardService;
import com.zalvotra.modealcards.util.service.PlayerService;
import com.zalvotra.modealcards.util.service.SaveRecordService;
import com.zalvotra.modealcards.util.service.SequenceCodeService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameMethod {

    private static Logger log = LoggerFactory.getLogger(GameMethod.class);

    private AppCompatActivity activity;
    private Context context;

    /**
     * Chat rows are added on the UI thread because the drawer adapter and drawer are views. The
     * list keeps at most 25 rows by dropping the oldest one after each add.
     */
    private void addLocalChatAdapter(final ChatBean chatBean) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A clone is stored so later changes to the caller's bean do not alter the row
                // already shown.
                Constant.monopolyTableScreen.getDrawerChatAdapter().add((ChatBean) chatBean.clone());
                if(Constant.monopolyTableScreen.getDrawerChatAdapter().getCount() > 25) {
                    ChatBean m = Constant.monopolyTableScreen.getDrawerChatAdapter().getItem(0);
                    if(m != null) {
                        Constant.monopolyTableScreen.getDrawerChatAdapter().remove(m);
                        // Audio entries (chat type 1) also have a bean list keyed by their audio
                        // key, which is cleared when the row is dropped.
                        if(m.getChatType() == 1) {
                            Constant.monopolyTableScreen.removeChatBeanList(m.getChatAudioKey());
                        }
                    }
                }
                Constant.monopolyTableScreen.getDrawerChatAdapter().notifyDataSetChanged();
                Constant.monopolyTableScreen.getDrawer().openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Returns the leading decimal digit by dividing by 10 until one digit remains. For example,
     * 4731 gives 4, -4731 gives -4 because division truncates toward zero, and 0 gives 0.
     */
    public int firstDigit(int num) {
        return num/10 != 0 ? firstDigit(num/10) : num;
    }

    /**
     * Writes the data to saveKey.txt, then packs it into saveKey.zip. The zip step deletes the
     * .txt, so only the zip is left. Failures are logged, never thrown.
     */
    private void writeToFile(String saveKey, String data) {
        boolean isSuccess = true;
        FileOutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStream = context.openFileOutput(saveKey+".txt", Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(data);
        } catch (IOException e) {
            isSuccess = false;
            log.error("Exception", "File write failed: " + e.toString());
            e.printStackTrace();
        } finally {
            try {
                // The writer is closed before the stream so its buffered characters reach the
                // file.
                if(outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if(outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file is zipped only if the write succeeded, so a failed write never replaces an
        // existing zip.
        if(isSuccess) {
            File mydir = context.getFilesDir();
            File unzipFile = new File(mydir, saveKey + ".txt");
            String[] files = {unzipFile.getAbsolutePath()};
            log.info("prepare write file: "+unzipFile.length());

            File zipfileTo = new File(mydir, saveKey+".zip");

            try {
                log.info("zip location: "+zipfileTo.getAbsolutePath());

                zip(files, zipfileTo.getAbsolutePath());
            } catch (IOException e) {
                log.error("Exception", "zip file failed: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the saved text or null. Unzipping recreates saveKey.txt in the files directory, and
     * it stays there until deleteSaveRecordUnZip removes it.
     */
    private String readFromFile(String saveKey) {
        String ret = null;
        File mydir = null;
        File unzipFile = null;
        boolean isSuccess = unZipFile(saveKey);
        if(isSuccess) {
            isSuccess = true;
            mydir = context.getFilesDir();
            unzipFile = new File(mydir, saveKey + ".txt");
            log.info("prepare unzip file: "+unzipFile.getAbsolutePath());
            int size = (int) unzipFile.length();
            log.info("prepare unzip file length: "+size);
            // The buffer is sized to the whole file length, and the file is read in one call.
            byte[] bytes = new byte[size];

            FileInputStream in = null;
            try {
                in = new FileInputStream(unzipFile);
                in.read(bytes);
            } catch(FileNotFoundException e) {
                isSuccess = false;
                log.error("Exception", "FileNotFoundException: " + e.toString());
                e.printStackTrace();
            } catch(IOException e) {
                isSuccess = false;
                e.printStackTrace();
                log.error("IOException", "IOException: " + e.toString());
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(isSuccess) {
                ret = new String(bytes);
            }
        }
        return ret;
    }

    /**
     * Each source file is deleted in the finally block, whether or not its copy into the archive
     * succeeded. Errors while copying are only logged. Errors opening a source or the zip are
     * thrown.
     */
    private void zip(String[] files, String zipFile) throws IOException {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            byte data[] = new byte[1024];

            for (String file : files) {
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, 1024);
                try {
                    // The entry name is only the part after the last '/', so no directories are
                    // stored. unZipFile writes it back into the files directory under that name.
                    ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count);
                    }
                } catch(Exception e) {
                    log.error("Failed to zip save file", e.getMessage());
                    e.printStackTrace();
                }
                finally {
                    origin.close();
                    File oldFile = new File(file);
                    log.info("delete "+oldFile.getAbsolutePath());
                    boolean deleted = oldFile.delete();
                    if(!deleted) {
                        log.info("Failed to delete "+oldFile.getAbsolutePath());
                    }
                }
            }
        } finally {
            if(out != null) {
                out.close();
            }
        }
    }

    /**
     * Extracts every entry of saveKey.zip into the app's private files directory. Returns false on
     * any exception, including a missing zip.
     */
    private boolean unZipFile(String saveKey) {
        boolean ok = true;
        try {
            File mydir = context.getFilesDir();
            File fileZipFile = new File(mydir, saveKey + ".zip");
            FileInputStream in = new FileInputStream(fileZipFile);
            log.info("zipFile "+fileZipFile.getAbsolutePath());
            int buffer = 1024;
            ZipInputStream zipInputStream = new ZipInputStream(in);
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                FileOutputStream zipOutputStream = context.openFileOutput(zipEntry.getName(), Context.MODE_PRIVATE);
                int size;
                byte[] buffer1 = new byte[buffer];
                while ((size = zipInputStream.read(buffer1)) > 0) {
                    zipOutputStream.write(buffer1, 0, size);
                }
                zipOutputStream.close();
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;
    }

    public void deleteSaveRecordZip(String saveKey) {
            File mydir = context.getFilesDir();
            File zipFile = new File(mydir, saveKey + ".zip");
            if(zipFile.exists()) {
                boolean deleted = zipFile.delete();
                if (!deleted) {
                    log.info("Failed to delete " + zipFile.getAbsolutePath());
                }
            }
    }

    void deleteSaveRecordUnZip(String saveKey) {
        File mydir = context.getFilesDir();
        File unzipFile = new File(mydir, saveKey + ".txt");
        if(unzipFile.exists()) {
            boolean deleted = unzipFile.delete();
            if (!deleted) {
                log.info("Failed to delete " + unzipFile.getAbsolutePath());
            }
        }
    }

    public void deleteScreenShotFile() {
        log.info("deleteScreenShotFile");
        File mydir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.scandiumsc.cardsdeal/files/");
        // Files are removed only while no alert window is showing.
        if(Constant.alertWin == null || (Constant.alertWin != null && !Constant.alertWin.isShowing())) {
            try {
                delete(mydir);
            } catch (IOException e) {
                log.error("failed deleteScreenShotFile", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Recurses into directories and deletes only plain files, so the directory tree itself
     * remains.
     */
    void delete(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                delete(c);
            }
        } else {
            log.info("delete ScreenShotFile "+f.getName());
            if (!f.delete()) {
                log.error("Failed to delete file: " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Acts only on the local player's turn. It resets option 162 to hold just the local address
     * and cancels the timer before starting task 119.
     */
    public void waitCompleteSync() {
        log.info("waitCompleteSync isYourTurn "+Constant.monopolyTableScreen.isYourTurn());
        if(Constant.monopolyTableScreen.isYourTurn()) {
            List<String> list = new ArrayList<>();
            list.add(Constant.gameMethod.getLocalAddress());
            Constant.gameMethod.deleteActionOption(162);
            for (String s : list) {
                ActionOptionBean actionOptionBean = new ActionOptionBean(162, s, 0);
                Constant.gameMethod.setActionOption(actionOptionBean.clone());
            }
            Constant.gameMethod.cancelTimer();
            AsyncTaskRunner runner = new AsyncTaskRunner(activity);
            runner.execute(String.valueOf(119), null);
        }
    }

    /**
     * True exactly when an address was supplied.
     */
    private boolean processWaitCompleteSync(String updateAddress) {
        boolean isOk = updateAddress != null;
        return isOk;
    }

    /**
     * Collects the addresses that reported under option 162. An address reported twice is counted
     * twice.
     */
    private void handleWaitSwitchPlayer(String updateAddress) {
        if(Constant.monopolyTableScreen.isYourTurn()) {
            List<String> list = null;
            Object object = Constant.gameMethod.getActionOption(162);
            if (object != null) {
                list = (List) object;
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(updateAddress);
            List<Player> activePlayers = PlayerService.findAllActivePlayers();
            log.info("WaitSwitchPlayer TOTAL_PLAYERS " + activePlayers.size() + " list.size() " + list.size());

            // Once the count equals the number of active players, both pending options are cleared
            // and the switch to the next player's point of view is started.
            if (list.size() == activePlayers.size()) {
                Constant.gameMethod.deleteActionOption(162);
                Constant.gameMethod.deleteActionOption(164);
                log.info("ASYNC_SWITCH_PLAYER");
                AsyncTaskRunner runner = new AsyncTaskRunner(activity);
                runner.execute(String.valueOf(100), String.valueOf(getPointOfviewNextplayer()), String.valueOf(true));
            } else {
                // Otherwise the option is rewritten with the grown list so the next report
                // continues from it.
                Constant.gameMethod.deleteActionOption(162);
                for (String s : list) {
                    ActionOptionBean actionOptionBean = new ActionOptionBean(162, s, 0);
                    Constant.gameMethod.setActionOption(actionOptionBean.clone());
                }
            }
        }
    }

    /**
     * The game is saved before the player, card and sequence tables are emptied, because
     * saveRecordGame reads from those tables. Clearing the new save key afterwards keeps a later
     * save from reusing it.
     */
    private void stopViaService() {
        if(Constant.bluetoothChatService.getmChatService() != null) {
            Constant.bluetoothChatService.getmChatService().stop();
            Constant.bluetoothChatService.setmChatService(null);
        }
        Constant.gameMethod.saveRecordGame();
        SaveSharedPreference.setPrefNewSaveKey(context, null);
        log.info("deleteAllPlayer");
        PlayerService.deleteAllPlayer();
        PlayerCardService.deleteAllPlayerCard();
        SequenceCodeService.deleteAllSequences();
        PendingSequenceCodeService.deleteAllPendingSequences();
        Constant.monopolyTableScreen.setWhoWin(0);
    }

    /**
     * Builds keys of the form host_time_NNN. When keys for the same host and time exist, the last
     * match is taken as the highest. For example, a last key ending _007 gives _008, and _041
     * gives _042.
     */
    public String generateSaveRecordKey(String host) {
        log.info("generateSaveRecordKey hostId "+host);
        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        String localTime = (Constant.dateformat2).format(currentLocalTime);
        StringBuilder sb = new StringBuilder();
        sb.append(host).append("_").append(localTime);
        List<SaveRecordBean> exist = SaveRecordService.findSaveRecordByKeyLike(sb.toString());
        sb.delete(0, sb.length());
        String finalKey;
        if(exist != null && exist.size() > 0) {
            // Index 3 is the sequence only when host and the formatted time together contain
            // exactly one underscore. checkContinueGame splits keys the same way.
            int seq = Integer.valueOf(exist.get(exist.size() - 1).getSaveKey().split("_")[3]);
            seq++;
            sb = new StringBuilder().append(host).append("_").append(localTime).append("_");
            // Pads to three digits. A sequence of 1000 or more appends nothing, so the key ends in
            // '_'.
            if (seq < 10) {
                sb.append("00").append(seq);
            } else if (seq < 100) {
                sb.append("0").append(seq);
            } else if (seq < 1000) {
                sb.append(seq);
            }
            finalKey = sb.toString();
            sb.delete(0, sb.length());
        } else {
            sb = new StringBuilder().append(host).append("_").append(localTime).append("_").append("001");
            finalKey = sb.toString();
            sb.delete(0, sb.length());
        }
        return finalKey;
    }

    /**
     * First discards the save being resumed: its record, zip and text file. Then it writes the
     * current game under the new key, unless a record with that key already exists.
     */
    void saveRecordGame() {
        log.info("saveRecordGame");
        if (SaveSharedPreference.getPrefResumeSaveKey(context) != null) {
            SaveRecordService.deleteSaveRecord(SaveSharedPreference.getPrefResumeSaveKey(context));
            Constant.gameMethod.deleteSaveRecordZip(SaveSharedPreference.getPrefResumeSaveKey(context));
            Constant.gameMethod.deleteSaveRecordUnZip(SaveSharedPreference.getPrefResumeSaveKey(context));
            SaveSharedPreference.setPrefResumeSaveKey(context, null);
        }
        if (SaveSharedPreference.getPrefNewSaveKey(context) != null) {
            log.info("saveRecordGame saveKey: " + SaveSharedPreference.getPrefNewSaveKey(context));
            List<SaveRecordBean> saveList = SaveRecordService.findSaveRecords();
            for (SaveRecordBean s : saveList) {
                log.info("SaveRecord " + s.getSaveKey());
            }
            SaveRecordBean exist = SaveRecordService.findSaveRecordByKey(SaveSharedPreference.getPrefNewSaveKey(context));
            if (exist == null) {
                try {
                    List<Player> players = PlayerService.findAllPlayers();
                    List<PlayerCardBean> pcbList = PlayerCardService.findAllCards();
                    List<SequenceCodeBean> sequenceCodeBeanList = SequenceCodeService.findAllSequences();
                    List<PendingSequenceCodeBean> pendingSequenceCodeBeanList = PendingSequenceCodeService.findPendingSequences();
                    List<ActionOptionBean> actionOptionBeanList = ActionOptionService.findAllActionOption();
                    log.info("saveRecordGame players.size(): " + players.size() + " pcbList.size(): " + pcbList.size());
                    // Nothing is saved without players and cards. The sections are keyed 1 to 5:
                    // cards, sequences, pending sequences, action options and players. Sections 2
                    // to 4 are left out when empty.
                    if (players.size() > 0 && pcbList.size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(new JSONObject().put(String.valueOf(1), Constant.monopolyTableScreen.getGson().toJson(pcbList)));
                        if (sequenceCodeBeanList != null && sequenceCodeBeanList.size() > 0) {
                            jsonArray.put(new JSONObject().put(String.valueOf(2), Constant.monopolyTableScreen.getGson().toJson(sequenceCodeBeanList)));
                        }
                        if (pendingSequenceCodeBeanList != null && pendingSequenceCodeBeanList.size() > 0) {
                            jsonArray.put(new JSONObject().put(String.valueOf(3), Constant.monopolyTableScreen.getGson().toJson(pendingSequenceCodeBeanList)));
                        }
                        if (actionOptionBeanList != null && actionOptionBeanList.size() > 0) {
                            log.info("<<***actionOptionBeanList.size()***>> " + actionOptionBeanList.size());
                            jsonArray.put(new JSONObject().put(String.valueOf(4), Constant.monopolyTableScreen.getGson().toJson(actionOptionBeanList)));
                        }
                        jsonArray.put(new JSONObject().put(String.valueOf(5), Constant.monopolyTableScreen.getGson().toJson(players)));
                        Player localPlayer = Constant.gameMethod.getLocalPlayer();
                        String saveKey = SaveSharedPreference.getPrefNewSaveKey(context);
                        Constant.gameMethod.writeToFile(saveKey, jsonArray.toString());
                        List<Player> activePlayer = PlayerService.findAllActivePlayers();
                        // The record stores the local player's point of view and the number of
                        // active players at save time.
                        SaveRecordBean bean = new SaveRecordBean(saveKey, localPlayer.getPlayerPointView(), activePlayer.size());
                        SaveRecordService.insertSaveRecord(bean.clone());
                        log.info("saveRecordGame save to database saveKey: " + saveKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If a record already exists under the new key, the key moves to the next sequence (for
     * example, _003 becomes _004). The old record and its files are then deleted, so the next save
     * writes fresh.
     */
    void checkContinueGame() {
        if (SaveSharedPreference.getPrefNewSaveKey(context) != null) {
            SaveRecordBean saveRecordBean = SaveRecordService.findSaveRecordByKey(SaveSharedPreference.getPrefNewSaveKey(context));
            if (saveRecordBean != null) {
                String[] split = saveRecordBean.getSaveKey().split("_");
                // This relies on the same four-part key layout as generateSaveRecordKey.
                int seq = Integer.valueOf(split[3]);
                seq++;
                StringBuilder sb = new StringBuilder().append(split[0]).append("_").append(split[1]).append("_").append(split[2]).append("_");
                if (seq < 10) {
                    sb.append("00").append(seq);
                } else if (seq < 100) {
                    sb.append("0").append(seq);
                } else if (seq < 1000) {
                    sb.append(seq);
                }
                SaveSharedPreference.setPrefNewSaveKey(context, sb.toString());
                // The resumed save is discarded here as well, matching saveRecordGame.
                if (SaveSharedPreference.getPrefResumeSaveKey(context) != null) {
                    SaveRecordService.deleteSaveRecord(SaveSharedPreference.getPrefResumeSaveKey(context));
                    Constant.gameMethod.deleteSaveRecordZip(SaveSharedPreference.getPrefResumeSaveKey(context));
                    Constant.gameMethod.deleteSaveRecordUnZip(SaveSharedPreference.getPrefResumeSaveKey(context));
                    SaveSharedPreference.setPrefResumeSaveKey(context, null);
                }
                sb.delete(0, sb.length());
                SaveRecordService.deleteSaveRecord(saveRecordBean.getSaveKey());
                Constant.gameMethod.deleteSaveRecordZip(saveRecordBean.getSaveKey());
                Constant.gameMethod.deleteSaveRecordUnZip(saveRecordBean.getSaveKey());
            }
        }
    }
}
