/*
 * Runs two external simulator executables from the working directory and collects their results
 * into tables and lists. Each full read first loads a BDD model from the AGM file, whose output,
 * node and input counts size the tables. It then runs npsimul and reads the TST file as fault-free
 * data, runs cpsim, and parses the design's .cp, .out and .nod files. Results stay in fields that
 * later reads overwrite, and the getters return those fields as they are.
 * readUpdatedDataForTestability reuses the pattern and node counts set by an earlier read, so
 * readData or readFaultFreeData must run before it.
 */
package ixmerex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import model.base.ModelFormatException;
import model.base.Vector;
import model.bdd.BDDModel;
import model.bdd.FaultVector;
import model.bdd.TSTFileHandler;

public class ReadDataFromCPSIM {
	
	/**
	 * Line prefixes that mark where each section of the .nod file starts; readNodesTable matches
	 * them with startsWith.
	 */
	private static final String WOUT_CPOINTS = "W/o checkpoints";
	private static final String WITH_CPOINTS = "With checkpoints";
	
	/**
	 * File suffixes appended to fname, which is the design path without an extension.
	 */
	private static final String OUT = ".out";
	private static final String NOD = ".nod";
	private static final String CP = ".cp";
	
	private static final String NPSIMUL = "npsimul";
	private static final String CPSIM = "cpsim";
	private static final String CPFILE = "-cp_file";
	
	private BDDModel bddModel;
	/**
	 * Set by readBDDModel; outCount and nodCount give the column counts of the outputs and nodes
	 * tables.
	 */
	private int outCount;
	private int nodCount;
	private int inpCount;
	
	/**
	 * Running total across every getCPsAsVariableIndices call; only the constructor sets it back
	 * to zero.
	 */
	private int cpsAsInps;
	
	private String workingDirectory; //directory holding the simulator executables and the design files
	private String design;
	
	private String fname;
	private String fnameAGM;
	private String fnameTST;
	
	private FaultVector[] faultfreeFV;
	private FaultVector[] faultyFV;
	
	private Vector[] testpatterns;
	
	private ArrayList<Integer> injectedIndex;
	private ArrayList<Integer> injectedType;
	
	private boolean[][] outputs;
	private boolean[][] woutNodesTable;
	private boolean[][] withNodesTable;
	
	/**
	 * Row count for every table, equal to the number of fault-free fault-table entries read from
	 * the TST file.
	 */
	private int patterns;
	
	private FaultVector faultfreeFaults;
	private FaultVector faultyFaults;
	
	public ReadDataFromCPSIM(String design, String workingDirectory, String fnameAGM, String fnameTST) {
		
		this.workingDirectory = workingDirectory;
		this.design = design;
		this.fname = new String(workingDirectory + File.separator + design);
		this.fnameAGM = fnameAGM;
		
		this.fnameTST = fnameTST;
		
		faultfreeFV = null;
		faultyFV = null;
		testpatterns = null;
		injectedIndex = null;
		injectedType = null;
		outputs = null;
		woutNodesTable = null;
		withNodesTable = null;
		faultfreeFaults = null;
		faultyFaults = null;
		
		cpsAsInps = 0;
	}
	
	
	/**
	 * Collects only fault-free data: the TST contents written by npsimul and the "W/o checkpoints"
	 * section of the .nod file. cpsim still runs because it produces the .nod file, but the TST
	 * file is not reread, so the faulty fields keep their earlier values. It returns false on any
	 * failure.
	 */
	public boolean readFaultFreeData() {
		
		if ( !readBDDModel(fnameAGM) ) {
			return false;
		}
		
		//read test patterns
		try {
			if ( !startProcess(NPSIMUL,design) ) {
				System.out.println("Problems with process NPSIMUL");
				return false;
			}
			
			TSTFileHandler tstFile = new TSTFileHandler(new File(fnameTST));
			faultfreeFV = tstFile.readFaultTable();
			patterns = faultfreeFV.length;
			faultfreeFaults = new FaultVector(tstFile.readFaults());
			testpatterns = tstFile.readVectors();
			
			if ( !startProcess(CPSIM,design) ) {
				System.out.println("Problems with process CPSIM");
				return false;
			}
			
			// Sized from the model and TST counts read above, so those steps must come first.
			woutNodesTable = new boolean[patterns][nodCount];
			//read data in the .nod file, approach it as if data was in W/o Checkpoints section
			if ( readNodesTable(fname + NOD, woutNodesTable, null ) ) {
				return true;
			}
		} catch (IOException e) {
			System.err.println("Cannot read correctly TST file: " + fnameTST);
			return false;
		}
		
		return false;
	}
	
	/**
	 * With ixmeRex set, reads the injected faults with their types and the outputs table, and
	 * leaves withNodesTable unchanged. Otherwise, it reads only the injected indices and fills
	 * withNodesTable when the .cp file lists at least one entry. Example: an empty .cp file leaves
	 * injectedIndex empty, which sets withNodesTable to null, so only the "W/o checkpoints"
	 * section is parsed.
	 */
	public boolean readData(boolean ixmeRex) {
		
		if ( !readBDDModel(fnameAGM) ) {
			return false;
		}
		
		//read test patterns
		try {
			if ( !startProcess(NPSIMUL,design) ) {
				System.out.println("Problems with process NPSIMUL");
				return false;
			}
			
			TSTFileHandler tstFile = new TSTFileHandler(new File(fnameTST));
			faultfreeFV = tstFile.readFaultTable();
			patterns = faultfreeFV.length;
			faultfreeFaults = new FaultVector(tstFile.readFaults());
			testpatterns = tstFile.readVectors();
			
			if ( !startProcess(CPSIM,design) ) {
				System.out.println("Problems with process CPSIM");
				return false;
			}
			
			//after executing cpsim  the file is updated. So we have to create the object once again.
			tstFile = new TSTFileHandler(new File(fnameTST));
			// Same TST file as the one read above, now holding cpsim's results; this is the only
			// difference between the fault-free and faulty fields.
			faultyFV = tstFile.readFaultTable();
			faultyFaults = new FaultVector(tstFile.readFaults());
			
			//with multiple faults the injected faults (*.cp) and the outputs (*.out) are read as well
			if (ixmeRex) {
				injectedIndex = new ArrayList<Integer>(2);
				injectedType = new ArrayList<Integer>(2);
				
				if ( !readFaultsInjected(fname + CP, injectedIndex, injectedType) ) {
					return false;
				}
				
				outputs = new boolean[patterns][outCount];
				
				if ( !readOutputs(fname + OUT,outputs) ) {
					return false;
				}
			}
			
			//next step is to generate the nodes table without control points
			woutNodesTable = new boolean[patterns][nodCount];
			
			if (!ixmeRex) {
				//here we have to check if there is at least one CP inserted
				injectedIndex = new ArrayList<Integer>(2);
				// Passing null for the type list makes readFaultsInjected read only the first
				// field of each line.
				if ( !readFaultsInjected(fname + CP, injectedIndex, null) ) {
					return false;
				}
				
				if (injectedIndex.isEmpty()) {
					withNodesTable = null;
				} else {
					withNodesTable = new boolean[patterns][nodCount];
				}
			}
			
			//the table with control points is only filled when control points were inserted
			if ( readNodesTable(fname + NOD, woutNodesTable, withNodesTable ) ) {
				return true;
			}
		} catch (IOException e) {
			System.err.println("Cannot read correctly TST file: " + fnameTST);
			return false;
		}
		
		return false;	
	}
	
	//reruns the fault simulation and reads the nodes table with control points and the injected CPs
	public boolean readUpdatedDataForTestability() {
		
		try {
			
			if ( !startProcess(CPSIM,design) ) {
				System.out.println("Problems with process CPSIM");
				return false;
			}
			
			//after executing cpsim  the file is updated. So we have to create the object once again.
			TSTFileHandler tstFile = new TSTFileHandler(new File(fnameTST));
			faultyFV = tstFile.readFaultTable();
			faultyFaults = new FaultVector(tstFile.readFaults());
			
			withNodesTable = new boolean[patterns][nodCount];
			if ( !readNodesTable(fname + NOD, null , withNodesTable ) ) {
				return false;
			}
			
			injectedIndex = new ArrayList<Integer>(2);
			if ( !readFaultsInjected(fname + CP, injectedIndex, null) ) {
				return false;
			}
			
		} catch (IOException e) {
			System.err.println("Cannot read correctly TST file: " + fnameTST);
			return false;
		}
		
		return true;	
	}
	
	
	/**
	 * Replaces bddModel and the three counts. A format error and an I/O error both give false with
	 * the same message.
	 */
	private boolean readBDDModel(String fnameAGM) {
		
		try {
			bddModel = new BDDModel(new File(fnameAGM));
			outCount = bddModel.getOutputCount();
			nodCount = bddModel.getNodeCount();
			inpCount = bddModel.getInputCount();
			
		} catch (ModelFormatException e) {
			System.err.println("Cannot read data from file: " + fnameAGM);
			return false;
		} catch (IOException e) {
			System.err.println("Cannot read data from file: " + fnameAGM);
			return false;
		}
		
		return true;
	}
	
	public void printout() {
		
		System.out.println("Design name: " + design);
		
		printFV(testpatterns,"Test Patterns:");
		
		printFV(faultfreeFV,"Fault Free FV:");
		printFaults(faultfreeFaults,"Fault Free Faults:");
		
		printFV(faultyFV,"Faulty FV:");
		printFaults(faultyFaults,"Faulty Faults:");
		
		// Both lists are non-null only after readData(true), because the other paths never create
		// injectedType.
		if ( injectedIndex != null && injectedType != null) {
			System.out.println("Injected faults:");
			for (int i = 0; i < injectedIndex.size(); i++) {
				System.out.println("VAR: " + injectedIndex.get(i) + "-" + injectedType.get(i));
			}
		}
		
		printBooleanToString("OUTPUTS", outputs);
		
		printBooleanToString("NODES TABLE WITHOUT CONTROL POINTS", woutNodesTable);
		printBooleanToString("NODES TABLE WITH CONTROL POINTS",    withNodesTable);
	}
	
	public void printFV(Vector[] fv, String title) {
		
		if (fv != null) {
			System.out.println(title);
			for (int i = 0; i < fv.length; i++) {
				System.out.printf("%3d: %s\n", i, fv[i].toString());
			}
		}
	}
	
	private void printFaults(FaultVector faults, String title) {
		
		if (faults != null) {
			System.out.println(title);
			System.out.println(faults.toString());
		}
	}
	
	/**
	 * Prints each row as its index followed by a run of 1s and 0s, so {true,false,true} prints as
	 * "  0: 101".
	 */
	public void printBooleanToString(String title, boolean[][] array) {
		
		if( array != null ) {
			System.out.println(title);
			for (int i = 0; i < array.length; i++) {
				System.out.printf("%3d: ",i);
				for (int j = 0; j < array[i].length; j++) {
					System.out.print(((array[i][j]) ? "1" : "0"));
				}
				System.out.println();
				
			}
			
		}
			
	}
	
	/**
	 * Both sections are read through one reader, so the "W/o checkpoints" section must come before
	 * "With checkpoints" in the file. Each character of a row must be a digit, and the digit 1
	 * maps to true. For example, "0110" gives false,true,true,false. Rows and columns must fit the
	 * array sizes. Either table may be null to skip that section.
	 */
	private boolean readNodesTable(String fname, boolean[][] woutNodesTable, boolean[][] withNodesTable) {
	
		BufferedReader bufferedReader = null;
		
		try {
			
			bufferedReader = new BufferedReader(new FileReader(fname));
			
			String line = "";	
					
			if (woutNodesTable != null) {
				while (!bufferedReader.readLine().startsWith(WOUT_CPOINTS));
				int j = 0;
				// This section ends at a blank line or at end of file, so the next section's
				// header is still unread.
				while ( (line = bufferedReader.readLine()) != null && line.length() != 0) {
					for (int i = 0; i < line.length(); i++) {
						woutNodesTable[j][i] = Integer.parseInt(String.valueOf(line.charAt(i))) == 1;
					}
					j++;
				}
			}
			
			if (withNodesTable != null) {
				
				while ((line = bufferedReader.readLine()) != null && !line.startsWith(WITH_CPOINTS));
				int j = 0;
				// Unlike the first section, this one runs to end of file, so every later line
				// counts as a row.
				while ( (line = bufferedReader.readLine()) != null ) {
					for (int i = 0; i < line.length(); i++) {
						withNodesTable[j][i] = Integer.parseInt(String.valueOf(line.charAt(i))) == 1;
					}
					j++;
				}
			}
			
			bufferedReader.close();
			
		} catch (FileNotFoundException e1) {
			System.err.println("File " + fname + " is not found");
			return false;
		} catch (IOException e) {
			System.err.println("Failed to read file " + fname);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Each line of the .out file is one pattern row of 0/1 digits, read the same way as the nodes
	 * table.
	 */
	private boolean readOutputs(String fname, boolean[][] outputs) {
		
		BufferedReader bufferedReader = null;
		
		try {
			
			bufferedReader = new BufferedReader(new FileReader(fname));
			String line = "";	
			int j = 0;
			while (  (line = bufferedReader.readLine()) != null) {
				for (int i = 0; i < line.length(); i++) {
					outputs[j][i] = Integer.parseInt(String.valueOf(line.charAt(i))) == 1;
				}
				j++;
			}
			
			bufferedReader.close();
			
		} catch (FileNotFoundException e1) {
			System.err.println("File " + fname + " is not found");
			return false;
		} catch (IOException e) {
			System.err.println("Failed to read file " + fname);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Each line holds space-separated numbers: the first is a node index and the second, read only
	 * when injectedType is non-null, is its type. Duplicates are kept in order.
	 */
	private boolean readFaultsInjected(String fname, ArrayList<Integer> injectedIndex, ArrayList<Integer> injectedType) {
		
		BufferedReader bufferedReader = null;
		
		try {
			
			bufferedReader = new BufferedReader(new FileReader(fname));
			String line = "";	
			
			while (  (line = bufferedReader.readLine()) != null) {
				String[] fields = line.split(" ");
				injectedIndex.add(Integer.parseInt(fields[0]));

				if (injectedType != null) {
					injectedType.add(Integer.parseInt(fields[1]));
				}
			}
			
			bufferedReader.close();
			
		} catch (FileNotFoundException e1) {
			System.err.println("File " + fname + " is not found");
			return false;
		} catch (IOException e) {
			System.err.println("Failed to read file " + fname);
			return false;
		} catch (NumberFormatException e) {
			System.out.println("Last line in .cp file is empty. Reading is finished");
			return true;
		}
		
		return true;
	}
	
	//converts list of node indices into list of variable indices
	public int[] getCPsAsVariableIndices(ArrayList<Integer> cps) {
		
		int[] cpsAsVar = new int[cps.size()];
		
		for (int i = 0; i < cps.size(); i++) {
			cpsAsVar[i] = bddModel.getNodeByIndex(cps.get(i)).getVarIndex();
			//count cp's that are injected in Pis or Ppis
			if (bddModel.getNodeByIndex(cps.get(i)).getVarIndex() < inpCount) {
				this.cpsAsInps++;
			}
		}
		
		return cpsAsVar;
	}
	
	//converts list of node indices into list of variable indices
	public int[] getCPsAsVariableIndices(int[] cps) {
		
		int[] cpsAsVar = new int[cps.length];
		
		for (int i = 0; i < cps.length; i++) {
			cpsAsVar[i] = bddModel.getNodeByIndex(cps[i]).getVarIndex();
			//count cp's that are injected in Pis or Ppis
			if (bddModel.getNodeByIndex(cps[i]).getVarIndex() < inpCount) {
				this.cpsAsInps++;
			}
		}
		
		return cpsAsVar;
	}
	
	/**
	 * Runs "npsimul <design>" or "cpsim -cp_file <design>" from the working directory; a run that
	 * exits with a failure status returns false. Any other command returns false without running
	 * anything.
	 */
	private boolean startProcess(String command, String design) {
		
		// The executable path is the working directory joined with the command name; the design
		// name goes as the last argument.
		String[] cmd;
		
		if (command.equals(NPSIMUL)) {
			cmd = new String[2];
			cmd[0] = new String(workingDirectory + File.separator + NPSIMUL);
			cmd[1] = design;
		} else if (command.equals(CPSIM)) {
			cmd = new String[3];
			cmd[0] = new String(workingDirectory + File.separator + CPSIM);
			cmd[1] = CPFILE;
			cmd[2] = design;
		} else {
			return false;
		}
	
		try {
			// The child's stderr shares this process's stderr, so only stdout needs reading here.
			Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			
			//drain the output to wait until the process is finished
			InputStream in = process.getInputStream();
			while (in.read() != -1);
			in.close();
			
			// Reached only after stdout hits end of file; waitFor then returns the exit status,
			// and any status other than 0 counts as failure.
			if (process.waitFor() != 0) {
				return false;
			}
		} catch (IOException | InterruptedException e) {
			// Launch failure, a read error or an interrupt while waiting all give false after
			// printing the stack trace.
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the field as it is, so changes made by the caller show up here, and the next read
	 * replaces it.
	 */
	public FaultVector[] getFaultfreeFV() {
		return faultfreeFV;
	}
	
	public FaultVector[] getFaultyFV() {
		return faultyFV;
	}
	
	public ArrayList<Integer> getInjectedIndex() {
		return injectedIndex;
	}
	
	public ArrayList<Integer> getInjectedType() {
		return injectedType;
	}
	
	public boolean[][] getOutputs() {
		return outputs;
	}
	
	public boolean[][] getWoutNodesTable() {
		return woutNodesTable;
	}
	
	public boolean[][] getWithNodesTable() {
		return withNodesTable;
	}
	
	
	public FaultVector getFaultfreeFaults() {
		return faultfreeFaults;
	}

	public FaultVector getFaultyFaults() {
		return faultyFaults;
	}
	
	public int getNodCount() {
		return nodCount;
	}
	
	public int getInputCount() {
		return inpCount;
	}
	
	/**
	 * The running total from getCPsAsVariableIndices, accumulated across all of its calls.
	 */
	public int getCpsAsInps() {
		return cpsAsInps;
	}
	
	public BDDModel getBddModel() {
		return bddModel;
	}
}
