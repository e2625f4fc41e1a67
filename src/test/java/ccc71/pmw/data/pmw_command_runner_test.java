/*
 * Checks the two things the app's other commands rely on: a root command run through
 * pmw_command_runner really rewrites a kernel setting file, and a helper binary installed from the
 * assets becomes executable and prints output the runner returns.
 */
package ccc71.pmw.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The root step every job rests on: the shared root shell changes the phone's files, and the
 * helper binaries come out of the assets and run.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_command_runner_test {

	@Test
	public void root_command_changes_a_phone_file() throws Exception {
		new pmw_command_runner();
		assertTrue(pmw_command_runner.root_available);
		new pmw_command_runner("echo 17 > /proc/sys/vm/swappiness", null, true);
		assertEquals("17", new String(Files.readAllBytes(new File("/proc/sys/vm/swappiness").toPath())).trim());
	}

	@Test
	public void helper_binary_is_installed_from_the_assets_and_runs() throws Exception {
		String du = pmw_command_runner.installCmdFile(RuntimeEnvironment.getApplication(), "du", true);
		long end = System.currentTimeMillis() + 10000;
		// installCmdFile can return before the copy is executable, so this polls every 50 ms for
		// up to 10 s before running it.
		while (!new File(du).canExecute() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		pmw_command_runner r = new pmw_command_runner(du + " -s /data/data", null, false, null, false);
		// du -s prints the size, a tab and the path, so the only line must end with a tab and
		// /data/data.
		assertTrue(r.getOutput().get(0).endsWith("\t/data/data"));
	}
}
