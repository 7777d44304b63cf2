/*
 * Finds nodes of a circuit model whose use as control points (CPs) raises stuck-at fault coverage,
 * working on data read through ReadDataFromCPSIM. Nodes are ranked by how rarely their less
 * frequent value appears across the test patterns, and candidates are picked according to the
 * mode. Each candidate is simulated by writing a one-line CP file and re-reading the updated fault
 * vectors, so the CP file on disk and the data object are shared state that every simulation step
 * overwrites. In automatic mode a greedy loop keeps adding the node with the largest coverage;
 * other modes accumulate coverage in the chosen order. Results are written to .frq, .cp and .fc
 * files named after the CP file.
 */
package testability;

import diagnosis.BDDModelAnalyzer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import model.bdd.FaultVector;

import ixmerex.ReadDataFromCPSIM;

public class TestabilityImprovement {

	/**
	 * Fault types written after a node index in each CP file line: stuck-at-0 and stuck-at-1.
	 */
	private final static char	SAF0	= '0';
	private final static char	SAF1	= '1';

	/**
	 * Fault type used when a node is inserted as a real control point, as opposed to a fixed
	 * stuck-at value.
	 */
	private final static char	SAFR	= 'r';

	/**
	 * The first three modes must match exactly; rand and freq are prefixes followed by a CP count,
	 * such as "rand10", parsed from character 4 onward.
	 */
	private final static String	AUTOMATIC				= "auto";
	private final static String	MANUAL					= "manu";
	private final static String	EDUCATIONAL				= "educ";
	private final static String	RANDOM					= "rand";
	private final static String	FREQUENCY				= "freq";

	/**
	 * Fault vector of the model without any CP; each per-node result is merged into it, and it is
	 * row 0 of every coverage table.
	 */
	private FaultVector			faultfreeFaults;
	private ReadDataFromCPSIM	data;
	/**
	 * Node count of the model; the total number of stuck-at faults is taken as nodCount * 2.
	 */
	private int					nodCount;

	/**
	 * In automatic mode the .cp file named after the .agm file is truncated first, so the initial
	 * read sees no CPs; if that write fails the constructor returns before any data is read.
	 */
	public TestabilityImprovement(String workingDirectory, String design, String fnameAGM, String fnameTST, String mode) {
		// 1. in automatic mode start with an empty file for control points
		if (mode.equals(AUTOMATIC))
			if (!writeToCPfile(fnameAGM.replaceAll("agm$", "cp"), false, -1, SAFR))
				return;

		data = new ReadDataFromCPSIM(design, workingDirectory, fnameAGM, fnameTST);

		// 2. read data to the program (write data to disk -> writedata = true)
		data.readData(false);

		// 3. say how many nodes we have
		nodCount = data.getNodCount();
		faultfreeFaults = data.getFaultfreeFaults();
	}

	/**
	 * Exact match for auto, manu and educ; rand and freq only need the prefix because the count
	 * follows it.
	 */
	public static boolean isModeExist(String mode) {
		return (
				mode.equals(AUTOMATIC) ||
				mode.equals(MANUAL) ||
				mode.equals(EDUCATIONAL) ||
				mode.startsWith(RANDOM) ||
				mode.startsWith(FREQUENCY));
	}

	/**
	 * Educational mode only prints; every other mode simulates candidates, builds a cumulative
	 * coverage list and writes the final CP set and its .fc table, stopping silently if a file
	 * write fails.
	 */
	public void improveTestability(String mode, String fnameCP) {
		long startTime = System.currentTimeMillis();

		System.out.println("MODE: " + mode);
		// 1. get frequency of testing nodes (in both values)
		int[] indexSorted = getSortedNodesAccordingToFreq(fnameCP, mode);

		// educational mode only prints the data and faults, other modes simulate nodes as CPs
		// and write the fault coverage to file *.fc
		if (mode.equals(EDUCATIONAL)) {
			data.printout();
			exploreTestability(fnameCP);
		} else {
			// Node positions in the AGM model serve as the tie-breaker when picking CPs and fill
			// the pos column of the .fc file.
			BDDModelAnalyzer dBDDModelAnalyzer = new BDDModelAnalyzer(data.getBddModel());
			int[] nodPos = dBDDModelAnalyzer.calculateNodePosition();
			// 2. choose nodes as CPs
			int[] selectedNodes = getCPsArray(mode, indexSorted);
			if (selectedNodes == null)
				return;

			// 3. simulate selected nodes as CPs
			FaultVector[] fcCPsArray = simulateNodesAsCPs(fnameCP, selectedNodes);

			// 4. produce increase of fault coverage array
			FaultVector[] fcIncrease;
			// The automatic search fills cpNodes as an output list, and selectedNodes is then
			// replaced by the nodes actually kept, so the .cp and .fc files list only useful CPs.
			if (mode.equals(AUTOMATIC)) {
				ArrayList<Integer> cpNodes = new ArrayList<Integer>(nodCount);
				fcIncrease = selectBestNodesAsCPsAndReturnFCIncrease(selectedNodes, fcCPsArray, indexSorted, nodPos, fnameCP, cpNodes);
				selectedNodes = new int[cpNodes.size()];
				for (int i = 0; i < cpNodes.size(); i++) {
					selectedNodes[i] = cpNodes.get(i);
				}
			} else if (mode.equals(MANUAL) || mode.startsWith(RANDOM) || mode.startsWith(FREQUENCY)) {
				fcIncrease = calculateFaultCoverageIncrease(fcCPsArray);
			} else
				return;
			// 5. print and write selected nodes as CPs (in SAFr format)
			System.out.println("\nSelected nodes as CPs");
			for (int i = 0; i < selectedNodes.length; i++) {
				System.out.print(selectedNodes[i] + " ");
			}
			System.out.println();
			// Overwrites the CP file that simulation used for single nodes, leaving the final
			// selection with type r.
			if (!writeToCPfile(fnameCP, false, selectedNodes, SAFR))
				return;

			// 6. write data about fault coverage for selected nodes (*.fc)
			if (!writeToFTfile(
					fnameCP.replaceAll("cp$", "fc"), // name of file for faults
					fcIncrease, // array of increased fault coverage
					selectedNodes, // selected nodes as CPs
					data.getCPsAsVariableIndices(selectedNodes),
					nodPos, // nodes positions in AGM
					TestabilityMain.getTime(startTime) // spent time
					))
				return;
		}

		System.out.println("Testability Improvement completed");
	}

	public void exploreTestability(String fnameCP) {
		printFaults(data.getFaultfreeFaults(), "Free  : ");
		printFaults(data.getFaultyFaults(), "Faulty: ");
		printFaults(combineFV(data.getFaultfreeFaults(), data.getFaultyFaults()), "Combo : ");
	}

	/**
	 * Node indices come back ordered from the rarest to the most common value; the .frq file is
	 * written as a side effect in every mode.
	 */
	private int[] getSortedNodesAccordingToFreq(String fnameCP, String mode) {
		int patterns = data.getWoutNodesTable().length;
		int[] freq = getFrequenciesOfTestingNodes(data.getWoutNodesTable());
		int[] indexSorted = sort(freq);
		double[] freqpercent = getFreqPercentage(freq, patterns);
		if (mode.equals(EDUCATIONAL))
			printout(freq, indexSorted, freqpercent);
		// write node frequencies to file *.frq
		writeToNodFreqFile(fnameCP.replaceAll("cp$", "frq"), indexSorted, freq, freqpercent);
		return indexSorted;
	}

	/**
	 * Returns null on a bad or oversized count so the caller stops. For example, "freq5" takes the
	 * first five entries of indexSorted, the five rarest nodes, while "rand5" draws five distinct
	 * node indices.
	 */
	private int[] getCPsArray(String mode, int[] indexSorted) {
		int[] selectedNodes = null;
		if (mode.equals(AUTOMATIC)) {
			selectedNodes = new int[indexSorted.length];
			for (int i = 0; i < indexSorted.length; i++) {
				selectedNodes[i] = indexSorted[i];
			}
		} else if (mode.equals(MANUAL)) {
			ArrayList<Integer> insertedCPs = data.getInjectedIndex();
			selectedNodes = new int[insertedCPs.size()];
			for (int i = 0; i < insertedCPs.size(); i++) {
				selectedNodes[i] = insertedCPs.get(i);
			}
		} else if (mode.startsWith(RANDOM)) {
			try {
				int count = Integer.parseInt(mode.substring(4));
				if (count <= nodCount) {
					selectedNodes = new int[count];
					Random random = new Random();
					ArrayList<Integer> randNodes = new ArrayList<Integer>(count);
					int node;
					// Draws again until count distinct nodes are collected; duplicates are simply
					// skipped.
					do {
						node = random.nextInt(nodCount);
						if (!randNodes.contains(node))
							randNodes.add(node);
					} while (randNodes.size() != count);
					for (int i = 0; i < selectedNodes.length; i++) {
						selectedNodes[i] = randNodes.get(i);
					}
				} else {
					System.out.println("Number of nodes(" + nodCount + ") is less than number of CPs(" + count + ")");
					return null;
				}
			} catch (NumberFormatException e) {
				System.out.println("Not valid number format in RANDOM mode");
				return null;
			}
		} else if (mode.startsWith(FREQUENCY)) {
			try {
				int count = Integer.parseInt(mode.substring(4));
				if (count <= nodCount) {
					selectedNodes = new int[count];
					for (int i = 0; i < count; i++) {
						selectedNodes[i] = indexSorted[i];
					}
				} else {
					System.out.println("Number of nodes(" + nodCount + ") is less than number of CPs(" + count + ")");
					return null;
				}
			} catch (NumberFormatException e) {
				System.out.println("Not valid number format in RANDOM mode");
				return null;
			}
		}
		return selectedNodes;
	}

	/**
	 * Entry i holds the coverage reached when selectedNodes[i] alone is a CP, merged with the
	 * fault-free vector. In automatic mode selectedNodes equals indexSorted, so entries stay
	 * parallel to the sorted order.
	 */
	private FaultVector[] simulateNodesAsCPs(String fnameCP, int[] selectedNodes) {
		// simulate nodes as CPs and calculate testability for each one
		int size = selectedNodes.length;
		FaultVector[] fcCPsArray = new FaultVector[size];

		int node;
		FaultVector[] fvReal = null;

		// Prints a star about every 1% of nodes; with fewer than 100 nodes step is 0, so only one
		// star appears, at the first node.
		int step = size / 100;
		for (int i = 0; i < size; i++) {
			node = selectedNodes[i];

			fvReal = simulateSAFrGetCPsRealFV(fnameCP, node);
			fcCPsArray[i] = combineFV(faultfreeFaults, getSumOfFaultVectors(fvReal));
			if (i == step) {
				System.out.print("*");
				step += (size / 100);
			}
		}
		return fcCPsArray;
	}

	/**
	 * Entry 0 is the fault-free coverage and entry i+1 merges entry i with the i-th CP, so the
	 * array has one more element than the input. With two CPs it holds free, free+cp0 and
	 * free+cp0+cp1.
	 */
	private FaultVector[] calculateFaultCoverageIncrease(FaultVector[] fcCPsArray) {
		FaultVector[] faultCoverage = new FaultVector[fcCPsArray.length + 1];
		faultCoverage[0] = new FaultVector(faultfreeFaults);
		for (int i = 0; i < fcCPsArray.length; i++) {
			faultCoverage[i + 1] = combineFV(faultCoverage[i], fcCPsArray[i]);
		}
		return faultCoverage;
	}

	/**
	 * Greedy selection that modifies fcCPsArray in place and appends chosen nodes to cpNodes. It
	 * relies on fcCPsArray[i] belonging to indexSorted[i].
	 */
	private FaultVector[] selectBestNodesAsCPsAndReturnFCIncrease(int[] selectedNodes, FaultVector[] fcCPsArray, int[] indexSorted, int[] nodPos, String fnameCP, ArrayList<Integer> cpNodes) {

		ArrayList<FaultVector> faultCoverage = new ArrayList<FaultVector>(nodCount); // save increased fc
		FaultVector fcTotal = new FaultVector(faultfreeFaults);
		faultCoverage.add(faultfreeFaults);

		for (int t = 0; t < indexSorted.length; t++) {
			// select the best node from fault coverages array
			int node = getIndexOfNodeImprovesFCBest(fcCPsArray, cpNodes, indexSorted, nodPos);
			if (node == -1)
				break;

			fcTotal = fcCPsArray[getSortedIndex(indexSorted, node)];
			// Stops as soon as the best candidate adds no fault to the last recorded coverage.
			if (faultCoverage.get(faultCoverage.size() - 1).getCoverage() == fcTotal.getCoverage())
				break;
			else {
				faultCoverage.add(fcTotal);
				cpNodes.add(node);

				// check if all faults are achieved
				if (fcTotal.getCoverage() == nodCount * 2)
					break;

				// increase other fault coverages adding fc of chosen node
				for (int i = 0; i < fcCPsArray.length; i++) {
					// After a node is chosen, every candidate is merged with the new total, so the
					// next round compares coverage with all chosen CPs combined.
					fcCPsArray[i] = combineFV(fcCPsArray[i], fcTotal);
				}
			}
		}
		FaultVector[] fcIncrease = new FaultVector[faultCoverage.size()];
		for (int i = 0; i < fcIncrease.length; i++) {
			fcIncrease[i] = new FaultVector(faultCoverage.get(i));
		}
		return fcIncrease;
	}

	/**
	 * Runs the automatic search in one method: it simulates every node in frequency order, prints
	 * each vector, then applies the same greedy selection and writes the .cp and .fc files.
	 */
	public void improveTestabilityNew(String fnameCP) {
		long startTime = System.currentTimeMillis();

		ArrayList<Integer> cpNodes = new ArrayList<Integer>(nodCount); // save selected cps
		ArrayList<FaultVector> faultCoverage = new ArrayList<FaultVector>(nodCount); // save increased fc
		FaultVector fcTotal = new FaultVector(faultfreeFaults);
		faultCoverage.add(faultfreeFaults);

		// 1. get frequency of testing nodes (in both values)
		int[] indexSorted = getSortedNodesAccordingToFreq(fnameCP, "auto");

		BDDModelAnalyzer dBDDModelAnalyzer = new BDDModelAnalyzer(data.getBddModel());
		int[] nodPos = dBDDModelAnalyzer.calculateNodePosition();
		// 2. simulate nodes as CPs and calculate total fault free coverage for each one
		int lastIndex = nodCount - 1;
		FaultVector[] fcCPsArray = new FaultVector[lastIndex + 1];
		int node;
		FaultVector[] fvReal = null;

		// firstly simulate all nodes in order of their frequency
		int step = lastIndex / 100;
		for (int i = 0; i <= lastIndex; i++) {
			node = indexSorted[i];

			// if node is already inserted then apply X
			if (cpNodes.contains(node)) {
				// A vector of all X contributes no detected fault.
				fcCPsArray[i] = new FaultVector(nodCount, (byte) 'X');
			} else {
				fvReal = simulateSAFrGetCPsRealFV(fnameCP, node);
				fcCPsArray[i] = combineFV(fcTotal, getSumOfFaultVectors(fvReal));
				if (i == step) {
					System.out.print("*");
					step += (lastIndex / 100);
				}
			}
		}

		System.out.printf("\nAll nodes as CPs were simulated\n");
		for (int i = 0; i < fcCPsArray.length; i++) {
			printFaults(fcCPsArray[i], String.valueOf(indexSorted[i]));
		}

		// Same greedy loop as selectBestNodesAsCPsAndReturnFCIncrease, with fcCPsArray parallel to
		// indexSorted.
		for (int t = 0; t <= lastIndex; t++) {
			// select the best node from fault coverages array
			node = getIndexOfNodeImprovesFCBest(fcCPsArray, cpNodes, indexSorted, nodPos);
			if (node == -1)
				break;

			fcTotal = fcCPsArray[getSortedIndex(indexSorted, node)];
			if (faultCoverage.get(faultCoverage.size() - 1).getCoverage() == fcTotal.getCoverage())
				break;
			else {
				faultCoverage.add(fcTotal);
				cpNodes.add(node);

				// check if all faults are achieved
				if (fcTotal.getCoverage() == nodCount * 2)
					break;

				// increase other fault coverages adding fc of chosen node
				for (int i = 0; i < fcCPsArray.length; i++) {
					fcCPsArray[i] = combineFV(fcCPsArray[i], fcTotal);
				}
			}
		}
		if (!writeToCPfile(fnameCP, false, cpNodes, SAFR))
			return;

		FaultVector[] fc = new FaultVector[faultCoverage.size()];
		for (int i = 0; i < fc.length; i++) {
			fc[i] = new FaultVector(faultCoverage.get(i));
		}
		int[] cps = new int[cpNodes.size()];
		for (int i = 0; i < cps.length; i++) {
			cps[i] = cpNodes.get(i);
		}
		// write number of saf and indexes in file *.fc
		if (!writeToFTfile(
				fnameCP.replaceAll("cp$", "fc"), // name of file for faults
				fc, // array of increased fault coverage
				cps, // selected nodes as CPs
				data.getCPsAsVariableIndices(cpNodes), // cps as variable indices
				nodPos, // nodes positions in AGM
				TestabilityMain.getTime(startTime) // spent time
				))
			return;
		System.out.println("Testability Improvement completed");
	}

	/**
	 * Linear search; returns -1 when the node is not in the array.
	 */
	private int getSortedIndex(int[] indexSorted, int node) {
		for (int i = 0; i < indexSorted.length; i++) {
			if (node == indexSorted[i])
				return i;
		}
		return -1;
	}

	/**
	 * Runs three simulations of one node: stuck-at-0, stuck-at-1 and real CP. From the real-CP
	 * vectors it removes what both fixed values already show, and returns null if a CP file write
	 * fails.
	 */
	private FaultVector[] simulateSAFrGetCPsRealFV(String fnameCP, int node) {
		FaultVector[] fvIntersection = simulateSAF01AndGetIntersection(fnameCP, node);

		// Each write replaces the CP file with this single node, so the order of writes and
		// reloads decides which simulation getFaultyFV reflects.
		if (!writeToCPfile(fnameCP, false, node, SAFR))
			return null;
		data.readUpdatedDataForTestability();

		// Copied because the next reload may replace or change the vectors held by data.
		FaultVector[] fvSAFr = copyOfFaultVectorsArray(data.getFaultyFV());

		return subtractFaultVectors(fvSAFr, fvIntersection, node);
	}

	private FaultVector[] copyOfFaultVectorsArray(FaultVector[] source) {
		int size = source.length;
		FaultVector[] dest = new FaultVector[size];
		for (int i = 0; i < size; i++) {
			dest[i] = new FaultVector(source[i]);
		}
		return dest;
	}

	/**
	 * Each reload must follow its own CP file write; the vectors are copied before the next write
	 * so the stuck-at-0 results survive the stuck-at-1 run.
	 */
	private FaultVector[] simulateSAF01AndGetIntersection(String fnameCP, int node) {
		if (!writeToCPfile(fnameCP, false, node, SAF0))
			return null;
		data.readUpdatedDataForTestability();
		FaultVector[] fvSAF0 = copyOfFaultVectorsArray(data.getFaultyFV());
		if (!writeToCPfile(fnameCP, false, node, SAF1))
			return null;
		data.readUpdatedDataForTestability();
		FaultVector[] fvSAF1 = copyOfFaultVectorsArray(data.getFaultyFV());

		return getIntersectionOfFaultVectors(fvSAF0, fvSAF1, node);
	}

	/**
	 * Only positions below node are compared; the rest stay X. A position keeps its symbol where
	 * both runs agree, for example 1 and 1, and becomes X where they differ.
	 */
	private FaultVector[] getIntersectionOfFaultVectors(FaultVector[] fvSAF0, FaultVector[] fvSAF1, int node) {
		FaultVector[] fvInter = new FaultVector[fvSAF0.length];
		int size = fvSAF0[0].length();

		for (int i = 0; i < fvSAF0.length; i++) {
			fvInter[i] = new FaultVector(size, (byte) 'X');
			for (int n = 0; n < node; n++) {
				if (fvSAF0[i].get(n) == fvSAF1[i].get(n))
					fvInter[i].set(n, fvSAF0[i].get(n));
				else
					fvInter[i].set(n, (byte) 'X');
			}
		}
		return fvInter;
	}

	/**
	 * Merges element-wise and writes the results back into fvA, which is also returned.
	 */
	private FaultVector[] getUnionOfFaultVectors(FaultVector[] fvA, FaultVector[] fvB) {
		for (int i = 0; i < fvA.length; i++) {
			fvA[i] = combineFV(fvA[i], fvB[i]);
		}
		return fvA;
	}

	/**
	 * Symbols are X for nothing detected, 0 or 1 for one stuck-at value, and & once both have been
	 * seen. For example, X with 1 gives 1, 0 with 1 gives &, and & with 0 stays &.
	 */
	private FaultVector combineFV(FaultVector faultfree, FaultVector faulty) {
		FaultVector fv = new FaultVector(faultfree);
		for (int i = 0; i < faultfree.length(); i++) {
			if (fv.get(i) == 'X')
				fv.set(i, faulty.get(i));
			else if (faulty.get(i) != 'X')
				if (fv.get(i) != faulty.get(i))
					fv.set(i, (byte) '&');
		}
		return fv;
	}

	/**
	 * Folds the whole array with the same merge rule as combineFV, starting from an all-X vector
	 * the length of the first element.
	 */
	private FaultVector getSumOfFaultVectors(FaultVector[] fv) {
		if (fv == null)
			return null;

		FaultVector sum = new FaultVector(fv[0].length(), (byte) 'X');
		for (int i = 0; i < fv.length; i++) {
			for (int n = 0; n < fv[i].length(); n++) {
				if (sum.get(n) == 'X')
					sum.set(n, fv[i].get(n));
				else if (fv[i].get(n) != 'X')
					if (sum.get(n) != fv[i].get(n))
						sum.set(n, (byte) '&');
			}
		}
		return sum;
	}

	/**
	 * Element-wise subtraction over parallel arrays, limited to positions below node.
	 */
	private FaultVector[] subtractFaultVectors(FaultVector[] fvA, FaultVector[] fvB, int node) {
		FaultVector[] fv = new FaultVector[fvA.length];
		for (int i = 0; i < fvA.length; i++) {
			fv[i] = subtractFaultVectors(fvA[i], fvB[i], node);
		}
		return fv;
	}

	private FaultVector subtractFaultVectors(FaultVector fvA, FaultVector fvB, int node) {
		FaultVector fv = new FaultVector(fvA);
		for (int n = 0; n < node; n++) {
			// A fault already seen in B, or B having both values, leaves nothing new at that
			// position.
			if (fvA.get(n) == fvB.get(n) || fvB.get(n) == '&')
				fv.set(n, (byte) 'X');
			else {
				// When A has both values and B one of them, only the other value remains: A & with
				// B 0 gives 1.
				if (fvA.get(n) == '&' && fvB.get(n) != 'X')
					fv.set(n, fvB.get(n) == '0' ? (byte) '1' : (byte) '0');
				else
					fv.set(n, fvA.get(n));
			}
		}
		return fv;
	}

	/**
	 * Scans the vectors in sorted order and returns the node index, not the position, of the
	 * not-yet-chosen node with the highest coverage, or -1 if none qualifies.
	 */
	private int getIndexOfNodeImprovesFCBest(FaultVector[] updatedFC, ArrayList<Integer> injectedIndex, int[] indexSorted, int[] nodPos) {
		int index = -1;
		int fc = 0;
		// Starts at nodCount, so a zero-coverage candidate is only taken if its position is below
		// nodCount.
		int nodWeight = nodCount;
		int coverage;
		for (int i = 0; i < updatedFC.length; i++) {
			coverage = updatedFC[i].getCoverage();
			// node must not be inserted yet and must not lower fc; ties go to the lower node position
			if (coverage >= fc && (injectedIndex.isEmpty() || !injectedIndex.contains(indexSorted[i]))) {
				if (coverage == fc) {
					if (nodPos[indexSorted[i]] < nodWeight) {
						fc = coverage;
						index = indexSorted[i];
						nodWeight = nodPos[index];
					}
				} else {
					fc = coverage;
					index = indexSorted[i];
					nodWeight = nodPos[index];
				}
			}
		}
		return index;
	}

	/**
	 * Since sortedindex runs from rarest up, this returns the last position whose fraction is
	 * within the criterion. Fractions 0.1, 0.2 and 0.4 with a criterion of 0.25 give 1; if the
	 * first already exceeds it, -1.
	 */
	private int getIndexOfLastNodeCompliedWithCriteria(double criteriaPersent, int[] sortedindex, double[] freqpercent) {
		int index = -1;
		for (int i = 0; i < sortedindex.length; i++) {
			if (criteriaPersent >= freqpercent[sortedindex[i]])
				index = i;
			else
				return index;
		}
		return index;
	}

	/**
	 * Writes the free, faulty and combined vectors as three lines in the same format as
	 * printFaults.
	 */
	private boolean writeFaultsToFile(String fnameFaults, FaultVector free, FaultVector faulty, FaultVector combo) {
		PrintWriter pwF = null;
		try {
			pwF = new PrintWriter(new BufferedWriter(new FileWriter(fnameFaults)));
			writeFaults(free, "Free  : ", pwF);
			writeFaults(faulty, "Faulty: ", pwF);
			writeFaults(combo, "Combo : ", pwF);
		} catch (IOException e) {
			System.err.println("Cannot write to file: " + fnameFaults);
			return false;
		}
		pwF.close();
		return true;
	}

	private void writeFaults(FaultVector fv, String title, PrintWriter pwF) {
		// Coverage is counted out of nodCount * 2 faults, so coverage * 50 / nodCount is a
		// percentage: 30 faults over 20 nodes gives 75%.
		pwF.printf("%s %s faults: %.2f%%\n", title, fv.toString(), (double) (fv.getCoverage() * 50) / nodCount);
	}

	private void printFaults(FaultVector fv, String title) {
		System.out.printf("%s %s faults: %.2f%%\n", title, fv.toString(), (double) (fv.getCoverage() * 50) / nodCount);
	}

	/**
	 * Each value is a fraction of patterns, not multiplied by 100, and lies between 0 and 0.5
	 * because freq keeps the rarer value.
	 */
	private double[] getFreqPercentage(int[] freq, int patterns) {
		// initialise
		double[] percent = new double[freq.length];

		for (int i = 0; i < freq.length; i++) {
			percent[i] = (double) freq[i] / patterns;
		}
		return percent;
	}

	/**
	 * Returns node indices ordered by ascending frequency; Arrays.sort on objects is stable, so
	 * equal frequencies keep the lower index first.
	 */
	private int[] sort(int[] freq) {
		final int size = freq.length;

		Integer[] idx = new Integer[size];
		final Integer[] data = new Integer[size];
		for (int i = 0; i < size; i++) {
			idx[i] = i;
			data[i] = freq[i];
		}
		Arrays.sort(idx, new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return Float.compare(data[o1], data[o2]);
			}
		});

		int[] index = new int[size];
		for (int i = 0; i < size; i++) {
			index[i] = idx[i];
		}
		return index;
	}

	/**
	 * Counts, per node, the patterns in which it is true, then keeps the smaller of that count and
	 * its complement. With 10 patterns and 7 true the node gets 3.
	 */
	private int[] getFrequenciesOfTestingNodes(boolean[][] nodesTable) {
		int testCount = nodesTable.length;
		int nodCount = nodesTable[0].length;
		int[] freq1 = new int[nodCount];
		Arrays.fill(freq1, 0);

		for (int i = 0; i < testCount; i++) {
			for (int j = 0; j < nodCount; j++) {
				if (nodesTable[i][j])
					freq1[j]++;
			}
		}
		// keep the frequency of the less frequent value
		int freq0;
		for (int i = 0; i < nodCount; i++) {
			freq0 = testCount - freq1[i];
			if (freq1[i] > freq0)
				freq1[i] = freq0;
		}
		return freq1;
	}

	/**
	 * Row 0 shows the fault-free coverage; row i shows cumulative percentage, faults gained over
	 * row i-1, and the CP, variable and position of cps[i-1], so cps and variables need at least
	 * fv.length - 1 entries.
	 */
	private boolean writeToFTfile(String fnameFT, FaultVector[] fv, int[] cps, int[] variables, int[] nodPos, String time) {
		PrintWriter pwF = null;
		try {
			pwF = new PrintWriter(new BufferedWriter(new FileWriter(fnameFT)));
			pwF.println("  i |  fc%  | saf+ |  cp  |  var |  pos |");
			pwF.printf("%3d:| %2.2f%%|  %4d|\n", 0,
					(double) (fv[0].getCoverage() * 50) / nodCount,
					fv[0].getCoverage());
			for (int i = 1; i < fv.length; i++) {
				pwF.printf("%3d:| %2.2f%%|  %4d|  %4d|  %4d|  %4d|\n", i,
						(double) (fv[i].getCoverage() * 50) / nodCount,
						(fv[i].getCoverage() - fv[i - 1].getCoverage()),
						cps[i - 1],
						variables[i - 1],
						nodPos[cps[i - 1]]);
			}
			pwF.printf("tested saf  |  %4d|\n", fv[fv.length - 1].getCoverage());
			pwF.printf("total  saf  |  %4d|\n", nodCount * 2);
			// Share of CPs reported as inputs by the data object, as count, total and percentage.
			pwF.printf("CPs as inputs: %d/%d = %2.2f%%\n", data.getCpsAsInps(), cps.length, (double)data.getCpsAsInps() / cps.length * 100);
			pwF.println("Time:  " + time);
		} catch (IOException e) {
			System.err.println("Cannot write to file: " + fnameFT);
			return false;
		}
		pwF.close();
		return true;
	}

	/**
	 * Writes one "node type" line per index; with append false the file is replaced.
	 */
	private boolean writeToCPfile(String fnameCP, boolean append, ArrayList<Integer> findex, char ftype) {
		PrintWriter pwF = null;
		try {
			pwF = new PrintWriter(new BufferedWriter(new FileWriter(fnameCP, append)));
			for (int i = 0; i < findex.size(); i++) {
				pwF.println(findex.get(i) + " " + ftype);
			}
		} catch (IOException e) {
			System.err.println("Cannot write to file: " + fnameCP);
			return false;
		}
		pwF.close();
		return true;
	}

	private boolean writeToCPfile(String fnameCP, boolean append, int[] findex, char ftype) {
		ArrayList<Integer> findexList = new ArrayList<Integer>(findex.length);
		for (int i = 0; i < findex.length; i++) {
			findexList.add(findex[i]);
		}
		return writeToCPfile(fnameCP, append, findexList, ftype);
	}

	/**
	 * With append false, index -1 truncates the file to empty, which the constructor uses in
	 * automatic mode.
	 */
	private boolean writeToCPfile(String fnameCP, boolean append, int nodeIndex, char ftype) {
		PrintWriter pwF = null;
		try {
			pwF = new PrintWriter(new BufferedWriter(new FileWriter(fnameCP, append)));
			// node index -1 leaves the file empty
			if (nodeIndex != -1)
				pwF.println(nodeIndex + " " + ftype);
			else
				pwF.print("");
		} catch (IOException e) {
			System.err.println("Cannot write to file: " + fnameCP);
			return false;
		}
		pwF.close();
		return true;
	}

	/**
	 * One row per node in sorted order: fraction, rarer-value count and node index.
	 */
	private boolean writeToNodFreqFile(String fname, int[] sortedindex, int[] nodefreq, double[] freqpercent) {
		PrintWriter pwF = null;
		try {
			pwF = new PrintWriter(new BufferedWriter(new FileWriter(fname)));
			pwF.println("  %  | frq | nod |");
			for (int i = 0; i < sortedindex.length; i++) {
				pwF.printf("%2.2f |%4d |%4d |\n", freqpercent[sortedindex[i]], nodefreq[sortedindex[i]], sortedindex[i]);
			}
		} catch (IOException e) {
			System.err.println("Cannot write to file: " + fname);
			return false;
		}
		pwF.close();
		return true;
	}

	/**
	 * The percentage line is printed in sorted order by indexing through index.
	 */
	private void printout(int[] freq, int[] index, double[] freqpercent) {
		printArray(freq, "Node Table value frequency:");
		printArray(index, "Sorted indexes of Node Table:");

		if (freqpercent != null) {
			System.out.println("Sorted Frequency percentage:");
			for (int i = 0; i < freqpercent.length; i++) {
				System.out.printf("%.2f|", freqpercent[index[i]]);
			}
			System.out.println();
		}
	}

	private void printArray(int[] arr, String title) {
		if (arr != null) {
			System.out.println(title);
			for (int value : arr) {
				System.out.printf("%4d|", value);
			}
			System.out.println();
		}
	}
}
