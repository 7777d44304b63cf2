/*
 * Command-line entry point for stuck-at-fault diagnosis of one design. It expects exactly one
 * argument, a design name, and builds the path working-directory/name.tst from it. If that file
 * exists, it reads the per-cycle fault table and the fault vector from it. It then hands both to
 * SAFLevelDiagnosis, which writes the name.saf report into the working directory.
 */
package diagnosis;

import java.io.File;
import java.io.IOException;

import model.bdd.FaultVector;
import model.bdd.TSTFileHandler;

public class SAFDiagnosisMain {
	private final static int ARGUMENTS = 1;
	private final static String TST = ".tst"; 
	private final static String AGM = ".agm"; 
	private String fnameTST;
	private String workingDirectory;
	private String design;
	
	public SAFDiagnosisMain(String[] args) {
		// fnameTST, workingDirectory and design are set only here, so this must return true before
		// they are used.
		if(readCmdLineArguments(args)) {
			TSTFileHandler tstFile = new TSTFileHandler(new File(fnameTST));
			FaultVector[] fv = null;
			FaultVector faults = null;
			try {
				// An IOException from either read ends the constructor without diagnosis.
				fv = tstFile.readFaultTable();
				faults = new FaultVector(tstFile.readFaults());
			} catch (IOException e) {
				System.out.println("tst file " + fnameTST + " is corrupted (no fault table)");
				return;
			}
			// With no BDD model loaded, the node count comes from the fault vector's length.
			SAFLevelDiagnosis diagnosis = new SAFLevelDiagnosis(new File(workingDirectory), faults.length());
			diagnosis.diagnozeSAFs(design, fv, faults);
		}
	}
	
	public void getInstructions(){
		System.out.println("Usage: <test_file> ");
		System.out.println("-test_file .tst file name without extension");
	}
	
	public boolean readCmdLineArguments(String[] args) {
		if(args.length != ARGUMENTS){
			System.out.println("there are " + args.length + " arguments instead of " + ARGUMENTS + " arguments");
		} else {
			workingDirectory = System.getProperty("user.dir");
			design = new String(args[0]);
			// For example, argument "c17" run from /work gives /work/c17.tst.
			fnameTST = new String(workingDirectory + File.separator + args[0] + TST);
			if(isFileExist(fnameTST)){
				return true;
			}
		}
		// Reached on a wrong argument count or a missing .tst file.
		getInstructions();
		return false;
	}
	
	private boolean isFileExist(String fname){
		if(!new File(fname).exists()){
			System.out.println("File: " + fname + " doesn't exists");
			return false;
		}
		return true;
	}
	
	public static void main(String[] args) {
		new SAFDiagnosisMain(args);
	}
}
