/*
 * Reads the ATPG and PRPG test files of the design named by the single argument and writes them
 * into one new combined file. The combined file holds the vectors and the per-vector fault tables
 * of both sources, ATPG entries first, and their fault coverages joined with OR. All work runs in
 * the constructor once the argument checks pass, and those checks fill the file-name fields the
 * constructor then reads. If reading fails with the message ".TABLE not found ", the vectors array
 * is written with no fault table or coverage.
 */
package diagnosis;

import java.io.File;
import java.io.IOException;

import model.base.Vector;
import model.bdd.FaultVector;
import model.bdd.TSTFileHandler;

/**
 * Main class for combining the ATPG and PRPG .tst files of a design.
 * 
 *
 */
public class CombinePRPGandATPGtestsMain {

	private final int ARGUMENTS = 1;
	private static final String ATPG = "_ATPG.tst";
	private static final String PRPG = "_PRPG.tst";
	private static final String AGM = ".agm";
	private static final String ATPG_PRPG = "_ATPG_PRPG.tst";

	private String fnameATPG_PRPG;
	private String fnameAGM;
	private String workingDirectory;
	private String fnameATPG;
	private String fnamePRPG;

	public CombinePRPGandATPGtestsMain(String[] args) {
		if (readCmdLineArguments(args)) {
			//create TSTFileHandlers
			TSTFileHandler tstATPG = new TSTFileHandler(new File(fnameATPG));
			TSTFileHandler tstPRPG = new TSTFileHandler(new File(fnamePRPG));
			TSTFileHandler tstATPG_PRPG = new TSTFileHandler(new File(fnameATPG_PRPG));
			Vector[] vectors = null;
			//combine ATPG and PRPG arrays
			try {
				// The total sizes both the vector and fault arrays; PRPG entries go after the ATPG
				// ones, so 10 ATPG and 5 PRPG vectors put PRPG at indices 10 to 14.
				int vecCount = tstATPG.getVectorsCount() + tstPRPG.getVectorsCount();
				int vecATPG = tstATPG.getVectorsCount();
				vectors = new Vector[vecCount];
				//copy vectors from tstATPG to vectors
				Vector[] atpgVecs = tstATPG.readVectors();
				for(int i = 0; i < vecATPG; i++ ) {
					vectors[i] = new Vector(atpgVecs[i]);
				}
				//copy vectors from tstPRPG to vectors
				Vector[] prpgVecs = tstPRPG.readVectors();
				for(int i = 0; i < tstPRPG.getVectorsCount(); i++ ) {
					vectors[i+vecATPG] = new Vector(prpgVecs[i]);
				}
				//combine fault tables
				FaultVector[] faults = new FaultVector[vecCount];
				//copy FaultVectors
				FaultVector[] atpgFaults = tstATPG.readFaultTable();
				FaultVector[] prpgFaults = tstPRPG.readFaultTable();
				//add fault tables
				for(int i = 0; i < vecATPG; i++ ) {
					faults[i] = new FaultVector(atpgFaults[i]);
				}
				for(int i = 0; i < tstPRPG.getVectorsCount(); i++ ) {
					faults[i+vecATPG] = new FaultVector(prpgFaults[i]);
				}
				//cumulative fault coverage
				FaultVector coverage = new FaultVector(tstATPG.readFaults());
				//calculate cumulative fault coverage
				coverage.or(new FaultVector(tstPRPG.readFaults()));

				//write results
				tstATPG_PRPG.writeResults(vectors, faults, coverage);
			}
			catch (IOException e) {
				// Only this exact message leads to a vectors-only write; any other IOException is
				// just printed.
				if(e.getMessage().equals(".TABLE not found ")) {
					try {
						tstATPG_PRPG.writeResults(vectors, null, null);
						System.out.println("ATPG and PRPG .tst files are combined (fault table not written)");
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				else {
					e.printStackTrace();
				}
				// Returning here skips the success message below.
				return;
			}
			System.out.println("ATPG and PRPG .tst files are combined");
		}
	}

	private boolean readCmdLineArguments(String[] args) {
		if (args.length != ARGUMENTS) {
			System.out.println("there are " + args.length + " arguments instead of " + ARGUMENTS + " arguments");
			getInstructions();
			return false;
		}
		// Every file name is the working directory plus the design name and a fixed suffix, so
		// design c17 gives c17_ATPG.tst there.
		workingDirectory = System.getProperty("user.dir");
		//file with AGM
		fnameAGM = new String(workingDirectory + File.separator + args[0] + AGM);
		//check agm and target .tst file
		fnameATPG_PRPG = new String(workingDirectory + File.separator + args[0] + ATPG_PRPG);
		// Refuses to overwrite: if the model file exists and the combined output already exists,
		// nothing is done.
		if (this.isFileExist(fnameAGM) && new File(fnameATPG_PRPG).exists()) {
			System.out.println("File: " + args[0] + ATPG_PRPG + " already exists");
			return false;
		}
		fnameATPG = new String(workingDirectory + File.separator + args[0] + ATPG);
		fnamePRPG = new String(workingDirectory + File.separator + args[0] + PRPG);

		// Because of short-circuiting, only the first missing file is reported with its message
		// and usage.
		if (this.isFileExist(fnameATPG) && this.isFileExist(fnamePRPG))
			return true;
		else {
			return false;
		}
	}

	private boolean isFileExist(String fname) {
		if (!new File(fname).exists()) {
			System.out.println("File: " + fname + " doesn't exists");
			getInstructions();
			return false;
		}
		return true;
	}

	public void getInstructions() {
		System.out.println("Usage: <design>");
		System.out.println("-design\t\tname of AGM model file");
	}

	public static void main(String[] args) {

		new CombinePRPGandATPGtestsMain(args);
	}

}
