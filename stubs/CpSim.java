import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.base.Vector;
import model.bdd.BDDModel;
import model.bdd.FaultOutsSimulator;
import model.bdd.FaultVector;
import model.bdd.TSTFileHandler;
import model.bdd.TestVector;

/**
 * Stand-in for the outside simulator cpsim, on the project's own classes: "cpsim -cp_file <design>"
 * reads <design>.agm, the patterns of <design>.tst and the "node type" lines of <design>.cp in the
 * working directory. Each listed node is held: it reads the constant of its type, 0 or 1, instead
 * of its variable, or for type r a pseudo-random 0 or 1 drawn anew for each pattern from a fixed
 * seed. It writes <design>.nod (the node values without and with the held nodes) and <design>.out
 * (1 where an output with the held nodes differs), and rewrites <design>.tst with the fault table,
 * .FAULTS and .COVERAGE of the circuit with the held nodes.
 */
public class CpSim {
	private static final Pattern NODE = Pattern.compile("^\\s+(\\d+)\\s+\\d+:.*V = (\\d+)");

	public static void main(String[] args) throws Exception {
		String design = args[args.length - 1];
		BDDModel model = new BDDModel(new File(design + ".agm"));
		File tst = new File(design + ".tst");
		Vector[] patterns = new TSTFileHandler(tst).readVectors();
		ArrayList<Integer> nodes = new ArrayList<Integer>();
		StringBuilder types = new StringBuilder();
		BufferedReader cp = new BufferedReader(new FileReader(design + ".cp"));
		for (String line = cp.readLine(); line != null; line = cp.readLine()) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2) {
				nodes.add(Integer.parseInt(fields[0]));
				types.append(fields[1].charAt(0));
			}
		}
		cp.close();

		FaultOutsSimulator free = new FaultOutsSimulator(model, false);
		// one simulator for each combination of held values that the patterns draw
		HashMap<String, FaultOutsSimulator> held = new HashMap<String, FaultOutsSimulator>();
		Random random = new Random(1);
		int[] outputs = model.getOutputsIndexes();
		StringBuilder without = new StringBuilder(), with = new StringBuilder(), out = new StringBuilder();
		FaultVector[] table = new FaultVector[patterns.length];
		FaultVector faults = new FaultVector(model.getNodeCount());
		for (int i = 0; i < patterns.length; i++) {
			StringBuilder values = new StringBuilder();
			for (int k = 0; k < types.length(); k++) {
				values.append(types.charAt(k) == 'r' ? (random.nextBoolean() ? '1' : '0') : types.charAt(k));
			}
			FaultOutsSimulator simulator = held.get(values.toString());
			if (simulator == null) {
				simulator = new FaultOutsSimulator(hold(model, nodes, values), false);
				held.put(values.toString(), simulator);
			}
			without.append(free.getNodeValueTable(new Vector[] {patterns[i]})[0]).append('\n');
			TestVector freeValues = free.getSimulationResult();
			with.append(simulator.getNodeValueTable(new Vector[] {patterns[i]})[0]).append('\n');
			TestVector heldValues = simulator.getSimulationResult();
			for (int output : outputs) {
				out.append(freeValues.getBoolean(output) == heldValues.getBoolean(output) ? '0' : '1');
			}
			out.append('\n');
			table[i] = simulator.simulateFaults(patterns[i]);
			faults.or(table[i]);
		}
		write(design + ".nod", "W/o checkpoints\n" + without + "\nWith checkpoints\n" + with);
		write(design + ".out", out.toString());
		new TSTFileHandler(tst).writeResults(patterns, table, faults);
	}

	/**
	 * Reads back the text of the model with two constant variables added, 0 and 1, and the V = of
	 * each listed node naming the one of its value.
	 */
	private static BDDModel hold(BDDModel model, ArrayList<Integer> nodes, CharSequence values) throws Exception {
		int const0 = model.getVarCount();
		StringBuilder text = new StringBuilder("STAT# " + model.getNodeCount() + " Nods, " + (const0 + 2) + " Vars, " + model.getGraphCount() + " Grps, "
				+ model.getInputCount() + " Inps, " + (model.getConstCount() + 2) + " Cons, " + model.getOutputCount() + " Outs\n");
		for (String line : model.toString().split("\n")) {
			Matcher node = NODE.matcher(line);
			int k = node.find() ? nodes.indexOf(Integer.valueOf(node.group(1))) : -1;
			if (k >= 0) {
				line = line.substring(0, node.start(2)) + (const0 + values.charAt(k) - '0') + line.substring(node.end(2));
			}
			if (!line.startsWith("STAT#")) {
				text.append(line).append('\n');
			}
		}
		text.append("VAR# " + const0 + ": (__c_____) \"CP_CONST0\" VAL = 0\n");
		text.append("VAR# " + (const0 + 1) + ": (__c_____) \"CP_CONST1\" VAL = 1\n");
		return new BDDModel(new StringReader(text.toString()));
	}

	private static void write(String fname, String text) throws Exception {
		FileWriter writer = new FileWriter(fname);
		writer.write(text);
		writer.close();
	}
}
