/*
 * Runs the control-point program in each mode on c17, with the simulators linked in and three
 * patterns written over c17.tst before each test. Every valid mode must write c17.frq. Every mode
 * tested except educ also writes c17.fc, whose coverage rows the helper reads and requires never
 * to fall.
 */
package testability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import misc.DesignDirectory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Control points chosen on the example design, with three patterns whose coverage is 65.00%, and
 * the stand-ins of the simulators linked in.
 */
public class TestabilityMainTest {
	@Rule
	public DesignDirectory design = new DesignDirectory();

	@Before
	public void linkSimulatorsAndTakeThreePatterns() throws Exception {
		design.linkSimulators();
		// These three patterns set the fault-free coverage at 65.00% in every mode.
		design.write("c17.tst", ".VECTORS 3\n.PATTERNS\n00000\n11111\n10101\n");
	}

	private String run(String mode) throws Exception {
		String output = design.run("testability.TestabilityMain", "c17", mode);
		// Every valid mode writes the c17.frq header, so this helper checks for it on each run.
		assertTrue(output, design.read("c17.frq").startsWith("  %  | frq | nod |\n"));
		return output;
	}

	/**
	 * The coverage of each .fc row, which rises from the fault-free one.
	 */
	private String coverages(int cps) throws Exception {
		// Row 0 is a header, rows 1 to cps+1 hold the coverage without control points and then
		// after each added one, and row cps+2 begins the "tested saf" part. For example, with cps
		// 3 that means rows 1 to 4 and then row 5.
		String[] rows = design.read("c17.fc").split("\n");
		assertTrue(rows[cps + 2].startsWith("tested saf"));
		String coverages = "";
		double previous = 0;
		for (int i = 1; i <= cps + 1; i++) {
			// The coverage is the second field between '|' signs.
			String coverage = rows[i].split("\\|")[1].trim();
			double percent = Double.parseDouble(coverage.replace("%", ""));
			assertTrue(rows[i], percent >= previous);
			previous = percent;
			coverages += " " + coverage;
		}
		return coverages.trim();
	}

	@Test
	public void autoModeChoosesTheCPsThatRaiseCoverage() throws Exception {
		assertTrue(run("auto").contains("Selected nodes as CPs\n2 7 0 \nTestability Improvement completed"));
		// Auto mode writes each chosen node with type r, in the order it was selected.
		assertEquals("2 r\n7 r\n0 r\n", design.read("c17.cp"));
		assertEquals("65.00% 85.00% 95.00% 100.00%", coverages(3));
	}

	@Test
	public void manuModeSimulatesTheCPsOfTheFile() throws Exception {
		assertTrue(run("manu").contains("Selected nodes as CPs\n3 7 \n"));
		assertEquals("3 r\n7 r\n", design.read("c17.cp"));
		assertEquals("65.00% 65.00% 75.00%", coverages(2));
	}

	@Test
	public void educModePrintsTheCoverages() throws Exception {
		String output = run("educ");
		assertTrue(output.contains("Free  :  0&110&&000 faults: 65.00%\nFaulty:  X1&0&0&1X& faults: 60.00%\nCombo :  0&&&&&&&0& faults: 90.00%\n"));
		// Educ mode writes fixed values 1 and 0 instead of r and writes no .fc file.
		assertEquals("3 1\n7 0\n", design.read("c17.cp"));
		assertFalse(design.file("c17.fc").exists());
	}

	@Test
	public void randAndFreqModesTakeTheirCountOfNodes() throws Exception {
		// The count of nodes follows the mode name. Three distinct lines in the set show that no
		// node is drawn twice.
		run("rand3");
		String[] cps = design.read("c17.cp").split("\n");
		HashSet<String> nodes = new HashSet<String>();
		for (String cp : cps) {
			assertTrue(cp, cp.matches("\\d r"));
			nodes.add(cp);
		}
		assertEquals(3, nodes.size());
		assertTrue(coverages(3).startsWith("65.00% "));

		// the least often tested nodes first, as c17.frq lists them
		run("freq4");
		assertEquals("4 r\n9 r\n0 r\n1 r\n", design.read("c17.cp"));
		assertEquals("65.00% 70.00% 70.00% 75.00% 75.00%", coverages(4));

		// Asking for eleven control points is more than the ten nodes, so the run is refused.
		assertTrue(run("rand11").contains("Number of nodes(10) is less than number of CPs(11)"));
	}

	@Test
	public void unknownModePrintsUsage() throws Exception {
		// "most" is not a mode of this program, and c17.frq stays unwritten, so the check comes
		// before any simulation.
		assertTrue(design.run("testability.TestabilityMain", "c17", "most").startsWith("Usage: <design> [mode] [faults]"));
		assertFalse(design.file("c17.frq").exists());
	}
}
