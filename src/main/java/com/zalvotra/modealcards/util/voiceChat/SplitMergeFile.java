package com.zalvotra.modealcards.util.voiceChat;

import com.zalvotra.modealcards.util.Constant;
import com.zalvotra.modealcards.util.bean.ChatBean;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits a recording of big-endian 16-bit PCM into voice chat fragments and sends each one as a
 * chat message of type 1. Every fragment carries the recording's chat key, its own sample count
 * and the recording's total, so the receiver can merge them once all have arrived.
 */
public class SplitMergeFile {

	private static Logger log = LoggerFactory.getLogger(SplitMergeFile.class);
	/**
	 * Samples per fragment.
	 */
	private static final int FRAGMENT_SIZE = 4096;
	private String filePath;

	public SplitMergeFile(String filePath) {
		this.filePath = filePath;
	}

	public void startSplitFile() throws IOException {
		File file = new File(filePath);
		long totalOfShort = file.length() / 2;
		int chatAudioKey = Constant.monopolyTableScreen.getChatKey();
		log.info("startSplitFile totalOfShort " + totalOfShort + " chatAudioKey " + chatAudioKey);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			long read = 0;
			while (read < totalOfShort) {
				int numberOfShort = (int) Math.min(FRAGMENT_SIZE, totalOfShort - read);
				short[] chatAudio = new short[numberOfShort];
				for (int i = 0; i < numberOfShort; i++) {
					chatAudio[i] = dis.readShort();
				}
				read += numberOfShort;
				ChatBean chatBean = new ChatBean(1, null, chatAudioKey);
				chatBean.setChatAudio(chatAudio);
				chatBean.setNumberOfShort(numberOfShort);
				chatBean.setTotalOfShort(totalOfShort);
				Constant.gameMethod.sendChatMessage(chatBean);
			}
		} finally {
			dis.close();
			if (!file.delete()) {
				log.error("Delete recording file failed");
			}
		}
	}
}
