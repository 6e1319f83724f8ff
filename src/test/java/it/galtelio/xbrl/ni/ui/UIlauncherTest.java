/*
 * Tests program start-up. The first test calls main in this JVM and checks the working folder
 * under user.home and the opened window. The second starts two child JVMs sharing one temporary
 * home and checks that the second is refused while the first keeps running. The children's output
 * is read line by line to know when each one has reached a given step.
 */
package it.galtelio.xbrl.ni.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L'avvio del programma. user.home punta a una cartella del build (pom.xml), e il secondo avvio
 * gira in JVM figlie, perche' termina con System.exit.
 */
public class UIlauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void avvioCreaLaCartellaEApreLaFinestra() throws Exception {
		// The files are deleted before the folder, since File.delete does not remove a non-empty
		// directory; main must then recreate all three.
		File home = new File(System.getProperty("user.home"), "XBRL_tool_NI");
		new File(home, "userConfig.properties").delete();
		new File(home, "lock").delete();
		home.delete();

		UIlauncher.main(new String[] {"log4j.properties"});
		JTextArea menu = FramePrincipaleTest.waitFor(JTextArea.class);
		FramePrincipale frame = (FramePrincipale) menu.getTopLevelAncestor();
		try {
			// The configuration file must exist and be empty.
			assertEquals(0, new File(home, "userConfig.properties").length());
			RandomAccessFile lock = new RandomAccessFile(new File(home, "lock"), "rw");
			try {
				// A second lock on the same file from the same JVM throws
				// OverlappingFileLockException, which proves main still holds it. Getting a lock
				// here means main holds none.
				lock.getChannel().tryLock();
				fail("il lock deve essere gia' preso");
			} catch (OverlappingFileLockException e) {
				// atteso: lo tiene questa JVM
			} finally {
				lock.close();
			}

			assertEquals("XBRL_NI_GENERATOR ver. 20141117-20150212", frame.getTitle());
			assertEquals(new Dimension(360, 200), frame.getSize());
			assertTrue(menu.getText().startsWith("Scegliere tra le seguenti tre opzioni:\n1) Nuovo Bilancio"));
			List<String> labels = new ArrayList<String>();
			for (Component c : frame.getContentPane().getComponents())
				if (c instanceof JButton)
					labels.add(((JButton) c).getText());
			// The buttons must appear in this order in the content pane.
			assertEquals("[Nuovo Bilancio, Import xbrl, Carica excel, Genera xbrl]", labels.toString());
			assertFalse(frame.bottone___genera_xbrl.isEnabled());
		} finally {
			frame.dispose();
		}
	}

	/**
	 * The timeout stops the test if an expected line never appears, since attendi keeps reading.
	 */
	@Test(timeout = 60000)
	public void secondoAvvioRifiutato() throws Exception {
		File home = tmp.newFolder();
		Process primo = avvia(home);
		Process secondo = null;
		try {
			attendi(primo, "creating fileLock...");
			// il lock deve restare anche dopo un garbage collection
			Process gc = new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd",
					Long.toString(primo.pid()), "GC.run").inheritIO().start();
			assertEquals(0, gc.waitFor());

			secondo = avvia(home);
			attendi(secondo, "application is still running");
			// Invio chiude l'avviso, poi il secondo termina
			Robot robot = new Robot();
			while (!secondo.waitFor(1, TimeUnit.SECONDS)) {
				robot.keyPress(KeyEvent.VK_ENTER);
				robot.keyRelease(KeyEvent.VK_ENTER);
			}
			assertEquals(0, secondo.exitValue());
			assertTrue(primo.isAlive());
		} finally {
			primo.destroy();
			if (secondo != null)
				secondo.destroy();
		}
	}

	private static Process avvia(File home) throws Exception {
		// The child uses this JVM's classpath with user.home pointed at the given folder. Standard
		// error is merged, so log lines from either stream reach attendi.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), UIlauncher.class.getName(), "log4j.properties")
				.redirectErrorStream(true).start();
	}

	private static void attendi(Process p, String riga) throws Exception {
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Echoes each line until one contains the given text. The process keeps running
		// afterwards.
		for (String line = out.readLine(); !line.contains(riga); line = out.readLine())
			System.out.println(line);
	}
}
