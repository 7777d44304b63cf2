package diagnosis;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;

import model.bdd.BDDModel;
import model.bdd.FaultVector;

public class SAFLevelDiagnosis {
	private BDDModel bddModel;
	private int nodCount;
	private File directory;
	private static final String SAF_CSV = "saf.csv";
	private static final String SAF = ".saf";
	
	public SAFLevelDiagnosis(BDDModel bddModel, File directory){
		this.bddModel = bddModel;
		this.nodCount = this.bddModel.getNodeCount();
		this.directory = directory;
	}
	
	/**
	 * For use without a model: only the node count is needed by the diagnosis methods.
	 */
	public SAFLevelDiagnosis(File directory, int nodes){
		this.bddModel = null;
		this.nodCount = nodes;
		this.directory = directory;
	}
	
	/**
	 * Only list entries whose fault is detected by faults are diagnosed and counted; e.g. name "d"
	 * with 12 such faults writes "d12f_saf.csv".
	 */
	public void diagnozeRandomFaults(String tstfileName, FaultVector[] fv, FaultVector faults, 
			ArrayList<Integer> listRFIndex, ArrayList<Boolean> listRFType, int[] nodXgraph) {
		long startTime = System.currentTimeMillis();
		int faultCount = 0;
		int resolution = 0;
		int graphResolution = 0;
		int min = nodCount;
		int max = 0;
		for (int i=0; i<listRFIndex.size(); i++) {
			int findex = listRFIndex.get(i);
			if(isFaultDetected(faults.get(findex), listRFType.get(i))) {
				FaultVector suspected = getSuspectedFaults(fv, findex, listRFType.get(i));
				int numFaults = suspected.getCoverage();
				resolution += numFaults;
				graphResolution += getSuspectedGraphs(nodXgraph, suspected);
				faultCount++;
				if(numFaults > max) max = numFaults;
				if(numFaults < min) min = numFaults;
			}
		}
		writeToCSVFile(tstfileName + faultCount + "f_" + SAF_CSV, resolution, graphResolution, faultCount, max, min, StartGraphLevelDiagnosis.getTime(startTime));
		System.out.println("SAF diagnosis completed");
	}

	public double diagnozeAllFaults(String tstfileName, FaultVector[] fv, FaultVector faults, int[] nodXgraph) {
		long startTime = System.currentTimeMillis();
		int faultCount = 0;
		int resolution = 0;
		int graphResolution = 0;
		int min = nodCount;
		int max = 0;
		for (int i=0; i<nodCount; i++) {
			boolean ftype = false;
			// The comma expression runs k=0 with SAF0, then k=1 with SAF1.
			for(int k=0; k<2; k++, ftype=true){
				if(isFaultDetected(faults.get(i), ftype)) {
					FaultVector suspected = getSuspectedFaults(fv, i, ftype);
					int numFaults = suspected.getCoverage();
					resolution += numFaults;
					graphResolution += getSuspectedGraphs(nodXgraph, suspected);
					faultCount++;
					if(numFaults > max) max = numFaults;
					if(numFaults < min) min = numFaults;
				}
			}
		}
		writeToCSVFile(tstfileName + "_" + SAF_CSV, resolution, graphResolution, faultCount, max, min, StartGraphLevelDiagnosis.getTime(startTime));
		System.out.println("SAF diagnosis completed");
		// If no fault is detected the result is 0.0/0.0, i.e. NaN, and min stays nodCount.
		return ((double)resolution / (double)faultCount);
	}
	
	public boolean diagnozeSAFs(String tstfileName, FaultVector[] fv, FaultVector faults) {
		int faultCount = 0;
		int min = nodCount;
		int max = 0;
		int resolution[][] = new int[nodCount][2];
		int sumResolution = 0;
		for (int i=0; i<nodCount; i++) {
			boolean ftype = false;
			for(int k=0; k<2; k++, ftype=true){
				resolution[i][k] = 0;
				if(isFaultDetected(faults.get(i), ftype)) {
					FaultVector suspected = getSuspectedFaults(fv, i, ftype);
					int numFaults = suspected.getCoverage();
					sumResolution += numFaults;
					resolution[i][k] = numFaults;
					faultCount++;
					if(numFaults > max) max = numFaults;
					if(numFaults < min) min = numFaults;
				}
			}
		}
		if (!writeToCSVFile(tstfileName + SAF, sumResolution, faultCount, max, min, resolution)) {
			return false;
		}
		System.out.println("SAF diagnosis completed");
		return true;
	}
	
	/**
	 * Returns how many graphs are detected as containing the fault
	 * @param nodXgraph - an array pointing to related graphs (graph index of each node)
	 * @param suspected - the list of suspected faults stored in FaultVector object ('X' - not suspected)
	 * @return number of suspected graphs
	 */
	private int getSuspectedGraphs(int[] nodXgraph, FaultVector suspected) {
		// Without a node-to-graph map graph resolution is reported as 0.
		if(nodXgraph == null) {
			return 0;
		}
		HashSet<Integer> set = new HashSet<Integer>(suspected.getCoverage());
		for(int n=0; n<suspected.length(); n++) {
			if(suspected.get(n) != FaultVector.UN) {
				set.add(nodXgraph[n]);	// add a macro number related to a suspected node n
			}
		}
		return set.size();
	}

	/**
	 * Removes all successfully tested faults from suspected faults 
	 * Extends suspected faults by unique faults 
	 * @param fv - a table of tested faults (SAF0 - '0', SAF1 - '1', both - '&')
	 * @param findex - node index
	 * @param ftype - fault type: 0 - SAF0, 1 - SAF1
	 * @return list of suspected faults
	 */
	private FaultVector getSuspectedFaults(FaultVector[] fv, int findex, boolean ftype) {
		// Starts with every node suspected of both SAFs ('&') and narrows it cycle by cycle; 'X'
		// means no longer suspected.
		FaultVector suspected = new FaultVector(nodCount, FaultVector.AL);
		for(int i=0; i<fv.length; i++) {	// for each tested cycle
			if (isFaultDetected(fv[i].get(findex), ftype)) {	// fault is detected
				suspected = updateSuspectedByFailed(suspected, fv[i]);
			} else {	// fault isn't detected
				suspected = updateSuspectedByPassed(suspected, fv[i]);
			}
		}
		return suspected;
	}

	/**
	 * Checks does the fault (generated by fault simulator) detected by tested faults (defined from ATPG and PRPG)
	 * @param tested - the tested fault ('0', '1', '&')
	 * @param ftype - the type of fault returned by fault simulation:
	 * false - for SAF0, 
	 * true - for SAF1  
	 * @return true - fault is detected, false otherwise
	 */
	private boolean isFaultDetected(byte tested, boolean ftype) {
		byte fault = (ftype ? FaultVector.HI : FaultVector.LO);
		// '&' matches either fault type.
		if(tested == FaultVector.AL) {	// fault is tested both by 0/1
			return true;
		} else if(tested == fault) {	// fault is tested by a particular value 0/1
			return true;
		}
		return false;
	}

	/**
	 * Removes all successfully tested faults from suspected faults 
	 * @param suspected - the list of suspected faults stored in FaultVector object ('X' - not suspected)
	 * @param failed - the list of tested failed faults stored in FaultVector object ('0', '1', '&', 'X')
	 * @return new list of suspected faults stored in FaultVector object ('0', '1', '&', 'X')
	 */
	private FaultVector updateSuspectedByFailed(FaultVector suspected, FaultVector failed) {
		// Keeps a suspect only if it also fails in this cycle with its type or '&'; a '&' suspect
		// narrows to the failing value, and 'X' stays 'X'.
		for (int k=0; k<nodCount; k++) {
			byte fp = failed.get(k);
			if (!((suspected.get(k) == FaultVector.LO && (fp == FaultVector.LO || fp == FaultVector.AL)) || 
				(suspected.get(k) == FaultVector.HI && (fp == FaultVector.HI || fp == FaultVector.AL)))) {
				if(suspected.get(k) == FaultVector.AL) {
					suspected.set(k, fp);
				} else {
					suspected.set(k, FaultVector.UN);
				}
			}
		}
		// The passed vector is changed in place; the returned object is the same one.
		return suspected;
	}
	
	/**
	 * Removes all successfully tested faults from suspected faults 
	 * @param suspected - the list of suspected faults stored in FaultVector object ('X' - not suspected)
	 * @param passed - the list of tested passed faults stored in FaultVector object ('0', '1', '&', 'X')
	 * @return new list of suspected faults stored in FaultVector object ('0', '1', '&', 'X')
	 */
	private FaultVector updateSuspectedByPassed(FaultVector suspected, FaultVector passed) {
		// In a passing cycle a suspect is dropped if it would have failed: '0' survives only where
		// the cycle shows 'X' or '1'.
		for (int k=0; k<nodCount; k++) {
			byte pp = passed.get(k);
			if (!((suspected.get(k) == FaultVector.LO && (pp == FaultVector.UN || pp == FaultVector.HI)) || 
					(suspected.get(k) == FaultVector.HI && (pp == FaultVector.UN || pp == FaultVector.LO)))) {
				// A '&' suspect loses the type that passed, e.g. '0' in the cycle leaves '1'; 'X'
				// leaves it '&'; '&' clears it.
				if(suspected.get(k) == FaultVector.AL && pp != FaultVector.AL) {
					if(pp == FaultVector.LO) {
						suspected.set(k, FaultVector.HI);	
					}
					if(pp == FaultVector.HI) {
						suspected.set(k, FaultVector.LO);
					}
				} else {
					suspected.set(k, FaultVector.UN);
				}
			}
		}
		return suspected;
	}
	
	private void writeToCSVFile(String fname, int resolution, int graphResolution, int faultCount, int max, int min, String time) {
		PrintWriter writer = null;
		File fcsv = new File(directory + File.separator + fname);
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(fcsv)));
			// faultCount*50.0/nodCount is the percentage of 2*nodCount SAFs, e.g. 150 of 100 nodes
			// gives 75.00%.
			writer.printf("Tested faults;%d/%d;%.2f%%\n", faultCount, nodCount*2, faultCount*50.0/nodCount);
			// With faultCount 0 these averages print as NaN.
			writer.printf("Average resolution;%.2f\n", (double)resolution / (double)faultCount);
			writer.printf("Av. graph resolution;%.2f\n", (double)graphResolution / (double)faultCount);
			writer.println("Min;" + min);
			writer.println("Max;" + max);
			writer.println("Time;" + time);
			writer.close();
		} catch (IOException e) {
			System.out.println("Cannot write to file: " + directory + File.separator + fname);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	private boolean writeToCSVFile(String fname, int sumResolution, int faultCount, int max, int min, int[][] resolution) {
		PrintWriter writer = null;
		File fcsv = new File(directory + File.separator + fname);
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(fcsv)));
			// Same percentage as the semicolon file: faultCount out of 2*nodCount.
			writer.printf("Tested faults: %d / %d = %.2f%%\n", faultCount, nodCount*2, faultCount*50.0/nodCount);
			writer.printf("Average resolution: %3.2f\n", (double)sumResolution / (double)faultCount);
			writer.printf("Min: %3d\n", min);
			writer.printf("Max: %3d\n\n", max);
			for(int i=0; i<resolution.length; i++) {
				writer.printf("nod: %3d  saf-0: %4d\n", i, resolution[i][0]);
				writer.printf("nod: %3d  saf-1: %4d\n", i, resolution[i][1]);
			}
			writer.close();
			return true;
		} catch (IOException e) {
			System.out.println("Cannot write to file: " + directory + File.separator + fname);
			return false;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
