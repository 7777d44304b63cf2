package diagnosis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import model.bdd.BDDModel;
import model.bdd.FaultVector;
import model.bdd.TSTFileHandler;

public class RandomFaultsSelection {
	private static final String ATPG = "_ATPG.tst";
	private static final String PRPG = "_PRPG.tst";
	ArrayList<Integer> listFIndex;
	ArrayList<Boolean> listFType;
	private BDDModel bddModel;
	private int graphCount;
	private int nodCount;
	private File directory;
	private static final String RND_TXT = "_RF.txt";
	private static final String LESS_TXT = "_LF.txt";
	private static final String MOST_TXT = "_MF.txt";
	
	public RandomFaultsSelection (BDDModel bddModel, File directory) {
		this.bddModel = bddModel;
		this.directory = directory;
		this.graphCount = bddModel.getGraphCount();
		this.nodCount = bddModel.getNodeCount();
	}
	
	/**
	 * generates list of randomly selected faults: listFIndex - nodes, listFType - misliable fault welding <b>1</b> or hooking <b>0</b>
	 * @param graphXnod - the last node belonging to a designated graph
	 * @param faultsPerMacro - define how much faults should be tested per graph
	 */
	public void selectRandomlyFaultsInGraphs(int[] graphXnod, int faultsPerMacro) throws IOException {
		listFIndex = new ArrayList<Integer>(graphCount * faultsPerMacro);
		listFType = new ArrayList<Boolean>(graphCount * faultsPerMacro);
		// Cached selection file lives in directory, e.g. model "m.agm" with 3 faults per macro
		// gives "m_3_RF.txt"; if it exists it is reused without looking at the tst files again.
		String fname = directory + File.separator + bddModel.getModelFile().getName().replace(".agm", "") + "_" + faultsPerMacro + RND_TXT;
		if (!new File(fname).exists()) {	// if file with the list of faults doesn't exist
			// The ATPG and PRPG tst files are looked up by bare name, i.e. relative to the process
			// working directory, not to directory.
			FaultVector faultsATPG = getTestedFaults(bddModel.getModelFile().getName().replace(".agm", "") + ATPG);
			FaultVector faultsPRPG = getTestedFaults(bddModel.getModelFile().getName().replace(".agm", "") + PRPG);
			if (faultsATPG == null || faultsPRPG == null)
				throw new IOException("Cannot read faults from both " + ATPG + " and " + PRPG + " files");
			FaultVector combinedFaults = getIntersectionFaults(faultsPRPG, faultsATPG);
			Random random = new Random();
			int step = 1;
			// With step 1, random.nextInt(step) is always 0, so i equals g and every graph is
			// visited once.
			for(int g=0; g<graphCount; g+=step){
				int i = g + random.nextInt(step);
				if (i < graphCount) {
					// Graph i spans from the node after the previous graph's last node up to
					// graphXnod[i]; graph 0 starts at node 0.
					int start = i == 0 ? 0 : graphXnod[i-1]+1;
					int length = graphXnod[i]-start+1;
					ArrayList<Integer> testedFindex = new ArrayList<Integer>(length);
					ArrayList<Boolean> testedFtype = new ArrayList<Boolean>(length);
					for (int n=start; n<=graphXnod[i]; n++) {
						// A '&' node is tested for both stuck-at values, so it contributes two
						// candidates, SAF0 (false) then SAF1 (true).
						if (combinedFaults.get(n) == FaultVector.AL) {
							testedFindex.add(n);
							testedFtype.add(false);
							testedFindex.add(n);								
							testedFtype.add(true);								
						} else if (combinedFaults.get(n) != FaultVector.UN) {	// fault is tested	 
							testedFindex.add(n);
							// Type is true only for '1'; any other tested value here is '0' and
							// maps to false.
							testedFtype.add(combinedFaults.get(n) == FaultVector.HI);
						}
									
					}
					// Graphs with no more candidates than the quota contribute all of them, so a
					// graph may give fewer than faultsPerMacro faults.
					if (testedFindex.size() <= faultsPerMacro) {
						listFIndex.addAll(testedFindex);
						listFType.addAll(testedFtype);
					} else {
						for(int f=0; f<faultsPerMacro; f++){
							int r = random.nextInt(testedFindex.size());
							listFIndex.add(testedFindex.get(r));
							listFType.add(testedFtype.get(r));
							// Sampling is without repetition; removing from both lists at the same
							// index keeps node and type aligned.
							testedFindex.remove(r);
							testedFtype.remove(r);
						}
					}
				}
			}
			// save list of faults to file
			writeRandomFaultsToFile(fname, listFIndex, listFType);
		} else {	// file with faults already exist
			readRandomFaultsFromFile(fname, listFIndex, listFType);
		}
	}
	
	/**
	 * Merges two fault vectors: a '&' in PRPG takes the ATPG value, a '&' in ATPG keeps the PRPG
	 * value, and any other mismatch, e.g. '0' against '1' or 'X' against '0', becomes 'X'.
	 */
	private FaultVector getIntersectionFaults(FaultVector prpg, FaultVector atpg) {
		FaultVector combi = new FaultVector(prpg);
		for (int i=0; i<prpg.length(); i++) {
			if (combi.get(i) == FaultVector.AL) {
				combi.set(i, atpg.get(i));
			} else if  (atpg.get(i) != FaultVector.AL && combi.get(i) != atpg.get(i)) {	// ATPG and PRPG disagree
				combi.set(i, FaultVector.UN);
			}
		}
		return combi;
	}

	private boolean isFaultTested(int findex, FaultVector faultsATPG, FaultVector faultsPRPG) {
		if (faultsATPG.get(findex) == FaultVector.UN ||
				faultsPRPG.get(findex) == FaultVector.UN) {
			return false;
		} else if (faultsATPG.get(findex) == FaultVector.LO && faultsPRPG.get(findex)  == FaultVector.HI) {
			return false;
		} else if (faultsATPG.get(findex) == FaultVector.HI && faultsPRPG.get(findex) == FaultVector.LO) {
			return false;
		}
		return true; 
	}

	/**
	 * Returns null when the file does not exist or cannot be read.
	 */
	private FaultVector getTestedFaults(String fname) {
		FaultVector faults = null;
		if(new File(fname).exists()){		// check does file exist 
			TSTFileHandler tst = new TSTFileHandler(new File(fname));
			try {
				faults = new FaultVector(tst.readFaults());
			} catch (IOException e) {
				System.out.println("Cannot read faults from file: " + fname);
				e.printStackTrace();
			}			
		}
		return faults;
	}

	/**
	 * Each line is "node type", type 1 meaning true (SAF1); entries are appended to the given
	 * lists.
	 */
	private boolean readRandomFaultsFromFile(String fname, ArrayList<Integer> listRFIndex, ArrayList<Boolean> listRFType) {
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(fname));
			String line = "";
			while((line = bufferedReader.readLine()) != null){
				String[] parts = line.split(" ");
				listRFIndex.add(Integer.parseInt(parts[0]));
				listRFType.add(Integer.parseInt(parts[1]) == 1);
			}
			bufferedReader.close();
			return true;
		} catch (FileNotFoundException e) {
			System.err.println("File " + fname + " is not found");
			return false;
		} catch (IOException e) {
			System.err.println("Failed to read file " + fname);
			return false;
		}
	}

	/**
	 * generates list of SAFs which is intended to have more or less frequently tested SAFs by pseudorandomly tested faults
	 * @param fv - a table with failed structural faults (SAF0 - 0, SAF1 - 1)
	 * @param graphXnod - the last node belonging to a designated graph
	 * @param isMostHTTF - is more frequently tested SAFs should be
	 */
	public void selectHTTFperBlock(String fileName, FaultVector[] fv, int[] graphXnod, boolean isMostHTTF) {
		// Cached result is reused when the _MF/_LF file already exists for fileName.
		listFIndex = new ArrayList<Integer>(graphCount);
		listFType = new ArrayList<Boolean>(graphCount);
		String fname = directory + File.separator + fileName + (isMostHTTF ? MOST_TXT : LESS_TXT);
		if (!new File(fname).exists()) {	// if file with the list of faults doesn't exist
			int[][] freq = getFreqOfFaults(fv);	// [0] - SAF0, [1] - SAF1
			int initNode = 0;
			boolean type = false;
			// HTTF/LTTF faults are selected from each macro
			for(int g=0; g<graphCount; g++){
				int index = -1;
				// Search HTTF/LTTF in current macro
				if(isMostHTTF) {	// for HTTF
					// Counts never exceed fv.length, and the comparison is strict, so a fault
					// failing in every cycle is never picked here.
					int min = fv.length;
					for(int n=initNode; n<=graphXnod[g]; n++) {
						// On equal counts the earlier node wins, and SAF0 is checked before SAF1
						// at the same node.
						if(freq[0][n] > 0 &&
								freq[0][n] < min) {
							min = freq[0][n];
							index = n;
							type = false;
						}
						if(freq[1][n] > 0 &&
								freq[1][n] < min) {
							min = freq[1][n];
							index = n;
							type = true;
						}
					}
				} else {	// for LTTF
					int max = 0;
					for(int n=initNode; n<=graphXnod[g]; n++) {
						if(freq[0][n] > max) {
							max = freq[0][n];
							index = n;
							type = false;
						}
						if(freq[1][n] > max) {
							max = freq[1][n];
							index = n;
							type = true;
						}
					}
				}
				// A graph where no fault ever failed adds nothing, so the list may be shorter than
				// graphCount.
				if(index != -1) {
					listFIndex.add(index);
					listFType.add(type);
				}
				initNode = graphXnod[g]+1;
			}	
			// save list of faults to file
			writeRandomFaultsToFile(fname, listFIndex, listFType);
		} else {	// file with faults already exist
			readRandomFaultsFromFile(fname, listFIndex, listFType);
		}
	}

	public void getHTTF(FaultVector[] fv) {
		int[][] freq = getFreqOfFaults(fv);	// [0] - SAF0, [1] - SAF1
		// There are 2*nodCount SAFs; e.g. 500 nodes give 1000 SAFs and a criteria of 10.
		int criteria = (2 * nodCount / 100);	// 1% of SAFs
		int httf = 0;
		// httf counts the faults of threshold i alone, so it restarts for every threshold.
		for(int i=1; i<fv.length; i++) {
			httf = 0;
			for(int n=0; n<nodCount; n++){
				if(freq[0][n] <= i && freq[0][n] > 0) {
					httf++;
				}
				if(freq[1][n] <= i && freq[1][n] > 0) {
					httf++;
				}				
			}
			if(httf > criteria){
				System.out.println("i: " + i);
				break;
			}
		}
		System.out.println("HTTF: " + httf + " SAF: " + 2*nodCount);
	}

	/**
	 * Counts per node how many cycles each SAF failed; any value other than '0', '1' or 'X' counts
	 * for both types.
	 */
	private int[][] getFreqOfFaults(FaultVector[] fv) {
		int freq[][] = new int[2][nodCount];	// [0] - SAF0, [1] - SAF1
		Arrays.fill(freq[0], 0);
		Arrays.fill(freq[1], 0);
		for(int i=0; i<fv.length; i++) {	// for each test cycle
			for(int n=0; n<nodCount; n++){
				switch(fv[i].get(n)) {
					case FaultVector.LO:
						freq[0][n]++;
						break;
					case FaultVector.HI:
						freq[1][n]++;
						break;
					case FaultVector.UN:
						break;
					default:
						freq[0][n]++;
						freq[1][n]++;
				}
			}	
		}
		return freq;
	}

	/**
	 * write list of faults to file
	 * @param fname
	 * @param listRFIndex - list of nodes
	 * @param listRFType - misliable type of faults (SAF) 1 - welding, 0 - hooking
	 */
	private boolean writeRandomFaultsToFile(String fname, ArrayList<Integer> listRFIndex, ArrayList<Boolean> listRFType) {
		File f = new File(fname);
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			for(int i = 0; i<listRFIndex.size(); i++){
				writer.println(listRFIndex.get(i) + " "
						+ (listRFType.get(i) ? 1 : 0));
			}
			writer.close();
			return true;
		} catch (IOException e) {
			System.out.println("Cannot write to file: " + fname);
			return false;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	public ArrayList<Integer> getListRFIndex() {
		return listFIndex;
	}

	public ArrayList<Boolean> getListRFType() {
		return listFType;
	}
}
