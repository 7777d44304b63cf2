/*
 * Runs the three diagnosis programs as separate processes in a fresh copy of the example
 * directory, then checks what they print and the files they leave. Files that one run writes stay
 * visible to later runs in the same test, but each test starts again from the copied files. All
 * expected numbers come from the c17 example with its ATPG and PRPG pattern files.
 */
package diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import misc.DesignDirectory;
import model.base.Vector;
import model.bdd.TSTFileHandler;

import org.junit.Rule;
import org.junit.Test;

/**
 * The three diagnosis programs, each run on the example design as a user runs it.
 */
public class DiagnosisProgramsTest {
	/**
	 * The rule copies examples/ into a new temporary directory before each test, so a test may
	 * delete or overwrite files without affecting the others.
	 */
	@Rule
	public DesignDirectory design = new DesignDirectory();

	@Test
	public void combineJoinsATPGThenPRPGAndKeepsAnExistingResult() throws Exception {
		assertTrue(design.run("diagnosis.CombinePRPGandATPGtestsMain", "c17").contains("ATPG and PRPG .tst files are combined"));

		TSTFileHandler atpg = new TSTFileHandler(design.file("c17_ATPG.tst"));
		TSTFileHandler prpg = new TSTFileHandler(design.file("c17_PRPG.tst"));
		TSTFileHandler combined = new TSTFileHandler(design.file("c17_ATPG_PRPG.tst"));
		// The combined file holds the ATPG vectors followed by the PRPG vectors, so its count is
		// the sum of the two files' counts.
		assertEquals(9, combined.getVectorsCount());
		assertEquals(strings(atpg.readVectors()) + strings(prpg.readVectors()), strings(combined.readVectors()));
		// Fault table rows follow the same order as the vectors, so each row stays with its own
		// pattern.
		assertEquals(strings(atpg.readFaultTable()) + strings(prpg.readFaultTable()), strings(combined.readFaultTable()));
		// An '&' on every one of the ten nodes means both stuck-at faults of each node are tested,
		// which the coverage line reports as 20 / 20.
		assertEquals("&&&&&&&&&&", combined.readFaults());
		assertEquals("20 / 20 = 100.000000 %", combined.readCoverage());

		// Overwriting the result with a marker shows that a second run refuses to rewrite it: the
		// file must still read "kept" afterwards.
		design.write("c17_ATPG_PRPG.tst", "kept");
		assertTrue(design.run("diagnosis.CombinePRPGandATPGtestsMain", "c17").contains("File: c17_ATPG_PRPG.tst already exists"));
		assertEquals("kept", design.read("c17_ATPG_PRPG.tst"));
	}

	@Test
	public void safDiagnosisWritesTheResolutionOfEveryFault() throws Exception {
		assertTrue(design.run("diagnosis.SAFDiagnosisMain", "c17_ATPG").contains("SAF diagnosis completed"));
		String saf = design.read("c17_ATPG.saf");
		// Nineteen of the twenty stuck-at faults are tested, and this header uses two decimals
		// where the .tst coverage line uses six.
		assertTrue(saf.startsWith("Tested faults: 19 / 20 = 95.00%\nAverage resolution: 2.47\nMin:   1\nMax:   4\n\n"));
		// Each fault gets its own line with node, fault type and resolution; here node 2
		// stuck-at-0 has resolution 4.
		assertTrue(saf.contains("nod:   2  saf-0:    4\n"));
		// node 8 stuck-at-1 is the one fault that the ATPG patterns do not detect
		assertTrue(saf.contains("nod:   8  saf-1:    0\n"));
		// Splitting on "nod:" yields one more piece than there are matches, so subtracting one
		// counts the lines: two per node for ten nodes.
		assertEquals(20, saf.split("nod:").length - 1);

		// c17.tst holds patterns only, so this program reports it as corrupted and must not write
		// c17.saf.
		assertTrue(design.run("diagnosis.SAFDiagnosisMain", "c17").contains("c17.tst is corrupted (no fault table)"));
		assertFalse(design.file("c17.saf").exists());
	}

	@Test
	public void graphLevelDiagnosisOfAllFaults() throws Exception {
		assertTrue(design.run("diagnosis.StartGraphLevelDiagnosis", "c17", "c17_ATPG", "all", "2").contains("Diagnosis completed"));
		assertAllFaultsDiagnosed("c17_ATPG");
	}

	@Test
	public void graphLevelDiagnosisSimulatesPatternsWithoutFaultTable() throws Exception {
		// The same expectations hold as for c17_ATPG, so without a fault table the program reaches
		// the same results from the patterns alone.
		design.run("diagnosis.StartGraphLevelDiagnosis", "c17", "c17", "all", "2");
		assertAllFaultsDiagnosed("c17");
	}

	/**
	 * Checks the four files that mode "all" writes, each named after the test file base; "19f"
	 * matches the nineteen tested faults.
	 */
	private void assertAllFaultsDiagnosed(String tests) throws Exception {
		assertTrue(design.read(tests + "_all__saf.csv").startsWith("Tested faults;19/20;95.00%\nAverage resolution;2.47\nAv. graph resolution;1.84\nMin;1\nMax;4\n"));
		assertTrue(design.read(tests + "_MacroLevelDiag_all_19f.csv").startsWith("circuit;Graph Diagnosis;All Vecs;\n" + tests + ";3.00;6//6;"));
		assertTrue(design.read(tests + "_DefectLevelDiag_all_19f.csv").startsWith("G:;Diag:;\n0;2.00\n1;2.50\n2;2.17\n3;1.40\nMIN:;1;\nMAX:;3\nAVRG:;2.00\n"));
		// This file does not depend on the mode: the rnd, most and less runs leave the same four
		// lines, one per graph of c17.
		assertEquals("4;\n4;\n6;\n6;\n", design.read(tests + "_GrphLvlFreq.csv"));
	}

	@Test
	public void graphLevelDiagnosisOfSelectedFaults() throws Exception {
		design.run("diagnosis.StartGraphLevelDiagnosis", "c17", "c17_ATPG", "rnd", "2");
		// faults tested by both ATPG and PRPG, at most two per graph: graphs 0 and 3 have only two
		String[] rnd = design.read("c17_2_RF.txt").split("\n");
		// Eight lines is four graphs times the limit of two. Graphs 0 and 3 offer exactly two
		// faults each, so these four lines appear in every random draw.
		assertEquals(8, rnd.length);
		assertTrue(Arrays.asList(rnd).containsAll(Arrays.asList("0 1", "1 1", "9 0", "9 1")));
		// Only the eight selected faults count as tested, which gives 8/20.
		assertTrue(design.read("c17_ATPG_rnd_8f_saf.csv").startsWith("Tested faults;8/20;40.00%\n"));
		assertTrue(design.file("c17_ATPG_MacroLevelDiag_rnd_8f.csv").exists());
		assertTrue(design.file("c17_ATPG_DefectLevelDiag_rnd_8f.csv").exists());

		design.run("diagnosis.StartGraphLevelDiagnosis", "c17", "c17_ATPG", "most", "2");
		// Unlike rnd, the most and less lists are named after the test file rather than after the
		// design and the limit, and here they hold one fault per graph.
		assertEquals("0 1\n2 1\n5 0\n7 1\n", design.read("c17_ATPG_MF.txt"));
		assertTrue(design.read("c17_ATPG_most_4f_saf.csv").startsWith("Tested faults;4/20;20.00%\nAverage resolution;1.75\n"));
		assertTrue(design.read("c17_ATPG_MacroLevelDiag_most_4f.csv").contains("c17_ATPG;3.25;6//6;"));
		assertTrue(design.read("c17_ATPG_DefectLevelDiag_most_4f.csv").contains("AVRG:;2.00\n"));

		design.run("diagnosis.StartGraphLevelDiagnosis", "c17", "c17_ATPG", "less", "2");
		assertEquals("0 0\n2 0\n4 0\n7 0\n", design.read("c17_ATPG_LF.txt"));
		assertTrue(design.read("c17_ATPG_less_4f_saf.csv").startsWith("Tested faults;4/20;20.00%\nAverage resolution;2.50\n"));
		assertTrue(design.read("c17_ATPG_MacroLevelDiag_less_4f.csv").contains("c17_ATPG;2.75;6//6;"));
		assertTrue(design.read("c17_ATPG_DefectLevelDiag_less_4f.csv").contains("AVRG:;1.75\n"));
		assertEquals("4;\n4;\n6;\n6;\n", design.read("c17_ATPG_GrphLvlFreq.csv"));
	}

	@Test
	public void rndModeStopsWithoutPRPGTests() throws Exception {
		// Without the PRPG file, rnd mode lacks its second fault source, so it must stop before
		// writing the fault list or any csv.
		assertTrue(design.file("c17_PRPG.tst").delete());
		assertTrue(design.run("diagnosis.StartGraphLevelDiagnosis", "c17", "c17_ATPG", "rnd", "2").contains("Cannot read faults from both _ATPG.tst and _PRPG.tst files"));
		assertFalse(design.file("c17_2_RF.txt").exists());
		assertEquals(0, design.getRoot().list((dir, name) -> name.endsWith(".csv")).length);
	}

	@Test
	public void graphLevelDiagnosisRejectsUnknownModeAndFaultCount() throws Exception {
		// "some" is not one of all, rnd, most or less, and 11 is rejected as the last argument;
		// both runs print usage and write no csv.
		assertTrue(design.run("diagnosis.StartGraphLevelDiagnosis", "c17", "c17_ATPG", "some", "2").startsWith("Usage: <design> [tests] [faults]"));
		assertTrue(design.run("diagnosis.StartGraphLevelDiagnosis", "c17", "c17_ATPG", "all", "11").startsWith("Usage: <design> [tests] [faults]"));
		assertEquals(0, design.getRoot().list((dir, name) -> name.endsWith(".csv")).length);
	}

	/**
	 * Joins each vector's string form with a newline so that whole arrays compare as one text.
	 * Concatenating the ATPG and PRPG texts then matches a file that appends the second to the
	 * first.
	 */
	private static String strings(Vector[] vectors) {
		StringBuilder text = new StringBuilder();
		for (Vector vector : vectors) {
			text.append(vector).append('\n');
		}
		return text.toString();
	}
}
