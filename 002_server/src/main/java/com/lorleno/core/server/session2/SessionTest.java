/*
 * Load-tests Session from 500 async tasks, each creating 1000 sessions 3 ms apart. It logs table
 * occupancy and the thread-bound session to session1.txt in the temp directory. After a further
 * ten seconds it logs occupancy 100 more times at 10 ms steps.
 */
package com.lorleno.core.server.session2;

import com.lorleno.core.utils.thread.AsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class SessionTest {

	public static void main(String[] args) throws IOException, InterruptedException {
		File f = new File(System.getProperty("java.io.tmpdir"), "session1.txt");

		if (!f.exists()) {
			f.createNewFile();
		}
		
		Thread.sleep(10000);

		System.out.println("===================start=============");

		// One writer is shared by all 500 tasks and closed only after the final sampling.
		final FileWriter fw = new FileWriter(f);
		
		for (int i = 0; i < 500; i++) {
			AsyncTask<Void, Void> task = new AsyncTask<Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) throws Throwable {
					test(fw);
					return null;
				}
			};
			task.execute();
		}
		
		Thread.sleep(10000);
		
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			write(fw, Session.ss, Session.lastTime);
		}
		
		
		fw.close();
		
		System.out.println("===================end=============");

	}

	private static void test(FileWriter fw) throws IOException, InterruptedException {
		for (int i = 0; i < 1000; i++) {
			try {
				Session.activateNewSession();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
			write(fw, Session.ss, Session.lastTime);
			write(fw, Session.getSession());
			Session.release();
			// After release the thread-local is empty, so this line logs "null".
			write(fw, Session.getSession());
			fw.flush();
			Thread.sleep(3);
		}
	}

	private static void write(FileWriter fw, Session session) throws IOException {
		fw.write("this session :\t\t");
		if(session == null)
			fw.write("null");
		else
			fw.write(session.toString());
		fw.write("\n");
	}

	/**
	 * hav plus noHav always equals ss.length, which is 100000 for Session.ss.
	 */
	private static void write(FileWriter fw, Session[] ss, Long[] lasttime) throws IOException {
		fw.write("this all session :\t\t");
		int hav = 0;
		int noHav = 0;
		for (int i = 0; i < ss.length; i++) {
			if(ss[i] == null)
				noHav ++;
			else
				hav ++;
		}
		fw.write("have:\t"+hav);
		fw.write(",");
		fw.write("no have:\t"+noHav);
		fw.write(",");
		fw.write("total count:\t"+(noHav+hav));
		fw.write("\n");
	}
}
