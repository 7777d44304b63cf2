/*
 * Checks the model library directly, in the test process: reading the c17 model and its format
 * errors, logic and fault simulation, fault vector arithmetic, and the .tst file handler. Several
 * tests edit the text of examples/c17.agm by string replacement and read it through a
 * StringReader, so they depend on exact substrings of that file.
 */
package model.bdd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import model.base.ModelException;
import model.base.ModelFormatException;
import model.base.TriStateVector;
import model.base.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the model library that the programs rest on, on the example design c17.
 */
public class ModelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The six input patterns of c17, five inputs each, in the order in which their fault table
	 * rows are checked.
	 */
	private static final String[] ATPG = {"00000", "11111", "10101", "01010", "11000", "00111"};

	private static String c17() throws IOException {
		return new String(Files.readAllBytes(new File("examples/c17.agm").toPath()));
	}

	/**
	 * Returns the message of the ModelFormatException that reading throws and fails the test if
	 * the model reads. The final return is never reached, because fail throws, but Java requires
	 * it.
	 */
	private static String readError(String model) throws IOException {
		try {
			new BDDModel(new StringReader(model));
		} catch (ModelFormatException e) {
			return e.getMessage();
		}
		fail("model was read");
		return null;
	}

	@Test
	public void readingFailsOnIncompleteModelAndNamesTheLineOfAMalformedNode() throws IOException {
		// Declaring eleven nodes where ten are given leaves the model incomplete, and the message
		// starts with the counts declared in the STAT line.
		assertTrue(readError(c17().replace("10 Nods", "11 Nods")).startsWith("Model is not complete (10 Nods, 9 Vars, 4 Grps"));
		// the first node of graph 0 stands on line 15
		assertTrue(readError(c17().replace("(1 0)  V = 2", "(1 x)  V = 2")).startsWith("Error (line 15): "));
	}

	/**
	 * c17 with the walk of graph N11 going from node 1 back to itself when N3 and N6 are 1.
	 */
	private static BDDModel loopingC17() throws Exception {
		// String.replace changes every match, so this edit relies on the replaced text appearing
		// only at node 1 of graph N11.
		return new BDDModel(new StringReader(c17().replace("(0 0)  V = 3", "(1 0)  V = 3")));
	}

	@Test
	public void aGraphWalkThatLoopsFailsItsPatternOnly() throws Exception {
		Simulator simulator = new Simulator(loopingC17());
		try {
			// With all inputs at 1, the walk of graph N11 reaches the edited node and fails.
			simulator.simulate(new Vector("11111"));
			fail("pattern was simulated");
		} catch (ModelException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("endless loop, node: 1"));
		}
		// After the loop error the same simulator still simulates another pattern, so a failing
		// pattern does not spoil it. The result has one character per variable, nine in all.
		assertEquals("00000hhLL", simulator.simulate(new Vector("00000")).toString());
	}

	@Test
	public void aDelayInputTakesItsStagedValueAtTheCycle() {
		Variable delay = new Variable(0, "D", "id");
		delay.setValue(true);
		delay.cycle();
		assertTrue(delay.getValue());
	}

	@Test
	public void unknownElementsCountAsZeroInIntArrays() {
		assertArrayEquals(new int[] {1, 0, 0}, new TriStateVector("1x0").toIntArray());
	}

	@Test
	public void logicSimulationFollowsTheNANDsOfC17() throws Exception {
		BDDModel model = new BDDModel(new File("examples/c17.agm"));
		Simulator simulator = new Simulator(model);
		int[] outs = model.getOutputsIndexes();
		// Tries all 32 combinations of the five inputs and compares each output, found through
		// getOutputsIndexes, with the NAND equations of c17.
		for (int value = 0; value < 32; value++) {
			Vector inputs = new Vector(5);
			inputs.set(value);
			boolean n1 = inputs.getBoolean(0), n2 = inputs.getBoolean(1), n3 = inputs.getBoolean(2), n6 = inputs.getBoolean(3), n7 = inputs.getBoolean(4);
			boolean n11 = !(n3 && n6), n16 = !(n2 && n11);
			TestVector result = simulator.simulate(inputs);
			assertEquals(inputs.toString(), !(n16 && !(n11 && n7)), result.getBoolean(outs[0]));
			assertEquals(inputs.toString(), !(!(n1 && n3) && n16), result.getBoolean(outs[1]));
		}
	}

	@Test
	public void faultSimulationGivesTableRowsAndCoverage() throws Exception {
		FaultSimulator simulator = new FaultSimulator(new BDDModel(new File("examples/c17.agm")));
		Vector[] vectors = new Vector[ATPG.length];
		for (int i = 0; i < vectors.length; i++) {
			vectors[i] = new Vector(ATPG[i]);
		}
		// One row per pattern with one character per node; the union of the rows is the fault
		// vector checked below.
		FaultVector[] table = simulator.simulateFaults(vectors);
		String[] rows = {"XX1X0X1XX0", "00X101X00X", "X1XXX0000X", "1X001XXXX1", "XX001XXXX1", "00XX01X1X0"};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(ATPG[i], rows[i], table[i].toString());
		}
		assertEquals("&&&&&&&&0&", simulator.getFaultVector().toString());
		assertEquals(19, simulator.getCoverage());
	}

	@Test
	public void faultVectorAddsOrsAndCountsFaults() {
		FaultVector faults = new FaultVector(4);
		// Traced: node 0 gets '0', node 1 stays '1' after a duplicate add, node 2 gets both and
		// becomes '&', and node 3 stays 'X'. Coverage counts '0' or '1' as one fault and '&' as
		// two, so 1+1+2 = 4 out of 8, which is 50%.
		faults.addFault(0, false);
		faults.addFault(1, true);
		faults.addFault(1, true);
		faults.addFault(2, true);
		faults.addFault(2, false);
		assertEquals("01&X", faults.toString());
		assertEquals(4, faults.getCoverage());
		assertEquals(50.0, faults.getPercent(), 0.0);

		// Or merges node by node: 0 with 1 gives &, 1 with X stays 1, & stays &, and X with 1
		// gives 1. Coverage is then 2+1+2+1 = 6.
		faults.or(new FaultVector("1X01"));
		assertEquals("&1&1", faults.toString());
		assertEquals(6, faults.getCoverage());
	}

	@Test
	public void tstFileReadsBackWhatItWrote() throws Exception {
		File file = folder.newFile("t.tst");
		TSTFileHandler tst = new TSTFileHandler(file);
		Vector[] vectors = {new Vector("0101"), new Vector("1100")};
		FaultVector[] table = {new FaultVector("0X1&"), new FaultVector("XX0X")};
		// From "0X&&" the coverage line reads 1+0+2+2 = 5 of 8 faults, printed with six decimals.
		tst.writeResults(vectors, table, new FaultVector("0X&&"));
		assertEquals(2, tst.getVectorsCount());
		assertEquals("1100", tst.readVectors()[1].toString());
		assertEquals("XX0X", tst.readFaultTable()[1].toString());
		assertEquals("0X&&", tst.readFaults());
		assertEquals("5 / 8 = 62.500000 %", tst.readCoverage());

		// Null table and faults write the patterns only, so reading the table afterwards throws.
		tst.writeResults(vectors, null, null);
		assertEquals("0101", tst.readVectors()[0].toString());
		try {
			tst.readFaultTable();
			fail("table was read");
		} catch (IOException e) {
			// the programs take this message for a file of patterns only
			assertEquals(".TABLE not found ", e.getMessage());
		}

		// a pattern that the model cannot simulate leaves the file with its patterns only
		Vector[] c17 = {new Vector("00000"), new Vector("11111")};
		try {
			TSTFileHandler.writeVectorsToTSTSfile(c17, loopingC17(), file);
			fail("fault table was written");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Fault simulation failed: "));
		}
		// Both patterns remain in the file even though simulating the second one failed.
		assertEquals("11111", tst.readVectors()[1].toString());
	}
}
