/*
 * Runs the multiple-fault diagnosis program in a fresh copy of the example directory, with npsimul
 * and cpsim linked in so the program can start them by name. The tests cover faults read from
 * c17.cp, faults drawn at random, a simulator that exits with failure, and a missing c17.cp.
 */
package ixmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import misc.DesignDirectory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Multiple-fault diagnosis on the example design, with the stand-ins of the simulators linked in.
 */
public class IxmeRexMainTest {
	@Rule
	public DesignDirectory design = new DesignDirectory();

	@Before
	public void linkSimulators() throws Exception {
		// Linking must happen before each test because every test's directory is new and the
		// program calls both simulators from the working directory.
		design.linkSimulators();
	}

	@Test
	public void fileModeDiagnosesTheFaultsOfTheCPFile() throws Exception {
		// c17.cp: node 3 (N11 in graph N16) stuck at 1, node 7 (N1 in graph N22) stuck at 0
		String output = design.run("ixmerex.IxmeRexMain", "c17", "file", "0");
		// The fault-free patterns test every fault except node 8 stuck-at-1.
		assertTrue(output.contains("Fault Free Faults:\n&&&&&&&&0&\n"));
		assertTrue(output.contains("Faulty FV:\n  0: XX1X0X1XX0\n  1: XX001XXXX1\n  2: X11XX001X0\n"));
		assertTrue(output.contains("Injected faults:\nVAR: 3-1\nVAR: 7-0\n"));
		// 11111 changes N23, 10101 changes N22
		assertTrue(output.contains("OUTPUTS\n  0: 00\n  1: 10\n  2: 01\n  3: 00\n  4: 00\n  5: 00\n"));
		// Patterns 1 and 2 are the ones whose outputs differ above, so they are the ones listed as
		// failed.
		assertTrue(output.contains("Failed Patterns: \n1 2 Multiple Fault Diagnosis Completed"));
	}

	@Test
	public void randModeDrawsTheFaultsToDiagnose() throws Exception {
		assertTrue(design.file("c17.cp").delete());
		String output = design.run("ixmerex.IxmeRexMain", "c17", "rand", "2");
		String[] faults = design.read("c17.cp").split("\n");
		assertEquals(2, faults.length);
		// Each drawn line is a single-digit node of 0 to 9 and a value of 0 or 1, and the check
		// below requires the two nodes to differ.
		assertTrue(faults[0].matches("\\d [01]") && faults[1].matches("\\d [01]"));
		assertFalse(faults[0].split(" ")[0].equals(faults[1].split(" ")[0]));
		assertTrue(output.contains("Injected faults:\nVAR: " + faults[0].replace(' ', '-') + "\nVAR: " + faults[1].replace(' ', '-') + "\n"));
		assertTrue(output.contains("Multiple Fault Diagnosis Completed"));

		assertTrue(design.file("c17.cp").delete());
		// Asking for eleven faults from ten nodes stops the program before it writes c17.cp.
		assertEquals("Number of nodes(10) is less than number of faults(11)\n", design.run("ixmerex.IxmeRexMain", "c17", "rand", "11"));
		assertFalse(design.file("c17.cp").exists());
	}

	@Test
	public void aFailingSimulatorIsReported() throws Exception {
		design.run("ixmerex.IxmeRexMain", "c17", "file", "0");
		// cpsim fails, and its files of the run before stay
		assertTrue(design.file("cpsim").delete());
		// A shell script that exits with 1 replaces the link, so cpsim fails while the files of
		// the first run remain in place.
		design.write("cpsim", "#!/bin/sh\nexit 1\n");
		assertTrue(design.file("cpsim").setExecutable(true));
		assertTrue(design.run("ixmerex.IxmeRexMain", "c17", "file", "0").startsWith("Problems with process CPSIM\n"));
	}

	@Test
	public void fileModeStopsWithoutCPFile() throws Exception {
		assertTrue(design.file("c17.cp").delete());
		// No c17.nod appears, so the check for c17.cp comes before any simulator runs.
		assertEquals("File: " + design.file("c17.cp") + " doesn't exists\n", design.run("ixmerex.IxmeRexMain", "c17", "file", "0"));
		assertFalse(design.file("c17.nod").exists());
	}
}
