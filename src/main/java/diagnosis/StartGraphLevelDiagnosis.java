/*
 * Command-line entry point that runs a diagnosis experiment on a BDD model. It validates four
 * arguments, loads the .agm model and the .tst test file from the working directory, and gets a
 * fault table from the test file or, when the file has none, by simulating its test vectors. The
 * fault table, the fault list and a per-node value table then feed SAF-level, macro-level and
 * defect-level diagnosis. These cover either all faults or a subset picked at random or by how
 * often faults are tested. Output names passed to the diagnosis classes start with the test file's
 * base name, args[1].
 */
package diagnosis;

import java.io.File;
import java.io.IOException;

import model.base.ModelException;
import model.base.ModelFormatException;
import model.base.Vector;
import model.bdd.BDDModel;
import model.bdd.FaultOutsSimulator;
import model.bdd.FaultVector;
import model.bdd.TSTFileHandler;

public class StartGraphLevelDiagnosis {
	private String fnameAGM = null;			// name of *.AGM file
	private String fnameTST = null;		// name of *.tst file
	/**
	 * Holds one of the four mode strings below; readCmdLineArguments accepts nothing else.
	 */
	private String faultsSimulated;		// all, rnd, most, less
	/**
	 * Range 1 to 10 after validation; only the random mode reads it.
	 */
	private int faultsPerMacro;
	
	
	private String workingDirectory = null;	// path to project directory
	
	private final int ARGUMENTS = 4;		// number of arguments
	private static final String AGM = ".agm";
	private static final String TST = ".tst";
	private static final String ALL_FAULTS = "all";
	private static final String RANDOM_FAULTS = "rnd";
	private static final String MOST_TESTED_FAULTS = "most";
	private static final String LESS_TESTED_FAULTS = "less";
	
	public StartGraphLevelDiagnosis(String[] args) {
		// All work runs inside the constructor; on bad arguments it returns after printing usage,
		// without the completion message.
		if (readCmdLineArguments(args)) {
			boolean noFaultTable = false;
			boolean isError = false;
			BDDModel bddModel = null;
			FaultOutsSimulator simul = null;
			TSTFileHandler tstFile = null;
			FaultVector[] fv = null;
			
			
			// Order matters: readFaultTable is the last step, so when it reports a missing table
			// the model, handler and simulator already exist for the simulation branch below.
			try {
				bddModel = new BDDModel(new File(fnameAGM));
				tstFile = new TSTFileHandler(new File(fnameTST));

				simul = new FaultOutsSimulator(bddModel, false);
				
				fv = tstFile.readFaultTable();
		

			} catch (ModelFormatException e) {
				isError = true;
				e.printStackTrace();
			} catch (IOException e) {
				// a missing fault table is not an error: faults are simulated instead
				if (e.getMessage().equals(".TABLE not found ")) {
					noFaultTable = true;
				} 
				else {
					isError = true;
				}
			} 
			
			
			if (!isError) {
				try {
					FaultVector faults;
					
				
					// Without a stored table, the fault table and fault list both come from
					// simulating the test vectors.
					if (noFaultTable) {
						fv = simul.simulateFaults(tstFile.readVectors());
						faults = new FaultVector(simul.getFaultVector());
						
					} else {
						faults = new FaultVector(tstFile.readFaults());
					}

					// The timer starts only after the fault table exists, so "Preparing time"
					// covers building the graph diagnosis and the node value table.
					long startTime = System.currentTimeMillis();
					
				
					GraphsLevelDiagnosis graphDiagnosis = new GraphsLevelDiagnosis(bddModel, new File(workingDirectory));	
					
				
					graphDiagnosis.setGraphFaultTable(fv);
					
					
					Vector[] nodValues = simul.getNodeValueTable(tstFile.readVectors());
					

					System.out.println("Preparing time: " + getTime(startTime));

				    SAFLevelDiagnosis safDiagnosis = new SAFLevelDiagnosis(bddModel, new File(workingDirectory));
				    
				    // "all" diagnoses every fault; the other three modes first choose a subset and
				    // pass its indices and types to the same three diagnosis levels.
				    if (faultsSimulated.equals(ALL_FAULTS)) {
						
					    safDiagnosis.diagnozeAllFaults(args[1] + "_" + faultsSimulated + "_", fv, faults, graphDiagnosis.getNodXgraph());
						
				    	graphDiagnosis.diagnozeMacroLevelAllFaults(fv, args[1], args[1] + "_MacroLevelDiag_" + faultsSimulated + "_", tstFile.readVectors().length, faults);
						
				    	graphDiagnosis.diagnozeDefectLevelAllFaults(fv, faults, nodValues, args[1] + "_DefectLevelDiag_" + faultsSimulated + "_");
				    } else {
			    		
						RandomFaultsSelection rndFaults = new RandomFaultsSelection(bddModel, new File(workingDirectory));
								
						// "rnd" picks faultsPerMacro faults per graph; "most" and "less" share
						// selectHTTFperBlock, told apart by the boolean, which is true for "most".
						if (faultsSimulated.equals(RANDOM_FAULTS)) {
						    rndFaults.selectRandomlyFaultsInGraphs(graphDiagnosis.getGraphXnod(), faultsPerMacro);	    			    	
						} else {
					    	rndFaults.selectHTTFperBlock(args[1], fv, graphDiagnosis.getGraphXnod(), faultsSimulated.equals(MOST_TESTED_FAULTS));
						}				    			    

						safDiagnosis.diagnozeRandomFaults(args[1] + "_" + faultsSimulated + "_", fv, faults, rndFaults.getListRFIndex(), rndFaults.getListRFType(), graphDiagnosis.getNodXgraph());
						
						graphDiagnosis.diagnozeMacroLevelRndFaults(fv, rndFaults.getListRFIndex(), rndFaults.getListRFType(), args[1], args[1] + "_MacroLevelDiag_" + faultsSimulated + "_", tstFile.readVectors().length);
				    	
						graphDiagnosis.diagnozeDefectLevelRndFaults(fv, faults, nodValues, args[1] + "_DefectLevelDiag_" + faultsSimulated + "_", rndFaults.getListRFIndex(), rndFaults.getListRFType());
				    }

			    	graphDiagnosis.calculateMacroTestedFrequency(args[1]);
			    	
					
				} catch (ModelException e) {
					e.printStackTrace();
				} catch (IOException e) {
					System.out.println("??????");
					e.printStackTrace();
				}
			}
			// Printed even when loading set isError and no diagnosis ran.
			System.out.println("Diagnosis completed");
		}
					
	}	

	/**
	 * Formats elapsed time as h:m:s:ms, e.g. 3723456 ms gives time 3723, milli 456, seconds 3,
	 * minutes 2, hours 1, so "1:2:3:456"; fields are not zero-padded.
	 */
	public static String getTime(long curTime) {
		long millitime = System.currentTimeMillis() - curTime;

		int time = (int)(millitime/1000);
		int milli = (int)(millitime%1000);
		int seconds = time%60; 
		int minutes = (time%3600)/60; 
		int hours = time/3600;
        
		return new String(hours + ":" + minutes + ":" + seconds + ":" + milli);
	}
	
	public void getInstructions() {
		System.out.println("Usage: <design> [tests] [faults]");
		System.out.println("-design\t\tname of AGM model file");
		System.out.println("-tests\t\tname of TST file with test patterns");
		System.out.println("-mode   \tall, rnd, less, most - (all, random, less or most tested SAF per block)");
		System.out.println("-faults     faults per macro(1,2,3..., 10)");

	}
	
	/**
	 * Checks run in order (count, mode, fault number, file existence), and the first failure
	 * returns false after printing usage.
	 */
	public boolean readCmdLineArguments(String args[]) {
		// check the number of arguments
		if (args.length != ARGUMENTS) {
			System.out.println("there are " + args.length + " arguments instead of " + ARGUMENTS + " arguments");
			
			getInstructions();
			return false;
		}
		
		// Both paths are built under the current directory, e.g. args[0] "c17" becomes
		// "<user.dir>/c17.agm".
		workingDirectory = System.getProperty("user.dir");

		// names of design and test files
		fnameAGM = new String(workingDirectory + File.separator + args[0] + AGM);
		fnameTST = new String(workingDirectory + File.separator + args[1] + TST);

		if (!(args[2].equals(ALL_FAULTS) || args[2].equals(RANDOM_FAULTS)
				|| args[2].equals(MOST_TESTED_FAULTS) || args[2]
				.equals(LESS_TESTED_FAULTS))) {
			getInstructions();
			return false;
		} else {
			faultsSimulated = new String(args[2]);
		}
		
		try {
			int number = Integer.parseInt(args[3]);
			
			// Zero, negatives and values above 10 are rejected, as is non-numeric text through the
			// catch below.
			if (number <= 0 || number > 10) {
				getInstructions();
				return false;
			} else {
				faultsPerMacro = number;
			}
		} catch (NumberFormatException e) {
			getInstructions();
			return false;
		}
		
		// The && short-circuits, so a missing .agm file is reported and the .tst file is not
		// checked.
		if (!(isFileExist(fnameAGM) && isFileExist(fnameTST))) {
			return false;
		}

		return true;
	}
	
	private boolean isFileExist(String fname) {
		if (!(new File(fname).exists())) {
			System.out.println("File: " + fname + " doesn't exists");
			getInstructions();
			return false;
		}
		return true;		
	}
	
	public static void main(String[] args) {
		new StartGraphLevelDiagnosis(args);

	}
}
