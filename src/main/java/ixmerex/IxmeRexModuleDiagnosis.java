/*
 * Keeps the fault vectors, injected-fault lists and pattern tables passed to the constructor, then
 * on diagnose() finds the pattern rows whose output row has at least one true entry and prints
 * their indices.
 */
package ixmerex;

import java.util.ArrayList;

import model.bdd.FaultVector;

public class IxmeRexModuleDiagnosis
{
	private FaultVector[] faultfreeFV;
	private FaultVector[] faultyFV;
	private ArrayList<Integer> injectedIndex;
	private ArrayList<Integer> injectedType;
	private boolean[][] outputs;
	private boolean[][] woutNodesTable;
	private boolean[][] withNodesTable;

	public IxmeRexModuleDiagnosis(FaultVector[] faultfreeFV, FaultVector[] faultyFV,
		ArrayList<Integer> injectedIndex, ArrayList<Integer> injectedType,
		boolean[][] outputs, boolean[][] woutNodesTable, boolean[][] withNodesTable)
	{
		this.faultfreeFV = faultfreeFV;
		this.faultyFV = faultyFV;
		this.injectedIndex = injectedIndex;
		this.injectedType = injectedType;
		this.outputs = outputs;
		this.woutNodesTable = woutNodesTable;
		this.withNodesTable = withNodesTable;
	}

	/**
	 * Returns, in ascending order, the indices of rows holding any true value; for example, rows
	 * {false,false}, {false,true}, {true,true} give [1, 2], and an empty matrix gives an empty
	 * array.
	 */
	private int[] getFailedPatterns(boolean[][] outputs)
	{
		ArrayList<Integer> failedPatterns = new ArrayList<Integer>(outputs.length);

		for (int i = 0; i < outputs.length; i++) {
			for (int j = 0; j < outputs[i].length; j++) {
				if (outputs[i][j]) {
					failedPatterns.add(i);
					// One true value marks the row, so stop scanning to avoid adding its index
					// twice.
					break;
				}
			}
		}

		return arrayListToArray(failedPatterns);
	}

	private int[] arrayListToArray(ArrayList<Integer> list)
	{
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}

		return array;
	}

	private void printout(int[] failedPatterns)
	{
		System.out.println("Failed Patterns: ");

		// Indices are printed space-separated with no trailing newline.
		for (int i = 0; i < failedPatterns.length; i++) {
			System.out.print(failedPatterns[i] + " ");
		}
	}

	public void diagnose()
	{
		int[] failedPatterns = getFailedPatterns(outputs);
		printout(failedPatterns);
	}

}
