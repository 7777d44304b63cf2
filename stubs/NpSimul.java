import java.io.File;

import model.bdd.BDDModel;
import model.bdd.TSTFileHandler;

/**
 * Stand-in for the outside simulator npsimul, on the project's own classes: "npsimul <design>"
 * reads <design>.agm and the patterns of <design>.tst in the working directory, simulates every
 * stuck-at fault of every node and rewrites <design>.tst with the same patterns and their fault
 * table, .FAULTS and .COVERAGE.
 */
public class NpSimul {
	public static void main(String[] args) throws Exception {
		File tst = new File(args[0] + ".tst");
		TSTFileHandler.writeVectorsToTSTSfile(new TSTFileHandler(tst).readVectors(), new BDDModel(new File(args[0] + ".agm")), tst);
	}
}
