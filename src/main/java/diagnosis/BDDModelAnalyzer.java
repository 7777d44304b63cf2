package diagnosis;

import java.util.ArrayList;
import java.util.Arrays;

import model.bdd.BDDModel;
import model.bdd.Graph;
import model.bdd.GraphVariable;

/**
 * BDDModelAnalyzer class used for analysis of BDD-model
 * 
 *
 */
public class BDDModelAnalyzer {
	/**
	 * Analysis state is filled in stages: connectOutsToNodesGraphs() allocates the matrices,
	 * bindNodesToOuts() fills them, and printResults() also needs setRanksToGraphs() to have run
	 * first.
	 */
	private BDDModel bddmodel;
	private int outCount;
	private int nodCount;
	private int grpCount;
	private int inpCount;
	private int varCount;
	
	private boolean[][] dmGraphsOuts;
	/**
	 * Row n is per node: column 0 counts the children recorded so far and also marks the node
	 * visited; columns 1 onward hold child node indices.
	 */
	private int[][] xnod;
	private boolean[][] dmNodesOuts;

	private int[] grpRank;

	public BDDModelAnalyzer(BDDModel bddmodel) {
		super();
		this.bddmodel = bddmodel;
		this.outCount = bddmodel.getOutputCount();
		this.nodCount = bddmodel.getNodeCount();
		this.grpCount = bddmodel.getGraphCount();
		this.inpCount = bddmodel.getInputCount();
		this.varCount = bddmodel.getVarCount();
	}
	
	public void connectOutsToNodesGraphs() {
		//connect Outs To Nodes
		xnod = new int[nodCount][nodCount];
		for (int i = 0; i < nodCount; i++) {
			for (int j = 0; j < nodCount; j++) {
				xnod[i][j] = 0;
			}
		}
		dmGraphsOuts = new boolean[grpCount][outCount];
		for (int i = 0; i < grpCount; i++) {
			for (int j = 0; j < outCount; j++) {
				dmGraphsOuts[i][j] = false;
			}
		}
		dmNodesOuts = new boolean[nodCount][outCount];
		for (int i = 0; i < nodCount; i++) {
			for (int j = 0; j < outCount; j++) {
				dmNodesOuts[i][j] = false;
			}
		}
	}
	
	public void printResults() {
		//print results
		System.out.println("Nodes Outputs:");
		for (int i = 0; i < nodCount; i++) {
			System.out.printf("\n%3d: ", i);
			for (int j = 0; j < outCount; j++) {
				System.out.print(dmNodesOuts[i][j] ? 1 : 0);
			}
		}

		//graphs outputs
		System.out.print("\nGraphs Outputs:");
		for (int i = 0; i < grpCount; i++) {
			System.out.printf("\n%3d: ", i);
			for (int j = 0; j < outCount; j++) {
				System.out.print(dmGraphsOuts[i][j] ? 1 : 0);
			}
		}

		System.out.println("\nGraphs ranks:");

		for (int i = 0; i < grpCount; i++) {
			System.out.printf("%3d: %d\n", i, grpRank[i]);
		}
	}
	
	/**
	 * Calculate the rank for every graph in design
	 * 
	 * rank computed from input variables;
	 * input has rank zero;
	 * rank of any variable(node) x[] computed from rank of arguments + 1;
	 * rank for graphs = rank of outputs;
	 * 
	 * @return array with graphs rank
	 */
	public int[] setRanksToGraphs() {
		int inCount = bddmodel.getInputCount();
		int varCount = bddmodel.getVarCount();
		int[] varRank = new int[varCount];
		grpRank = new int[grpCount];

		Arrays.fill( varRank, 0 );
		Arrays.fill( grpRank, 0 );

		// Variables are ranked in index order, so each graph's dependencies must have lower
		// indices. A dependency not yet reached would still read as rank 0.
		for(int v = inCount; v < varCount; v++) {
			if( (bddmodel.getVariable(v) instanceof GraphVariable) ) {
				int rank = 0;
				Graph grp = ((GraphVariable)bddmodel.getVariable(v)).getGraph();
				for(int n = 0; n < grp.getNodeCount(); n++) {
					if(varRank[grp.getDependentIndex(n)] > rank) {
						rank = varRank[grp.getDependentIndex(n)];
					}
				}
				// Example: a graph fed only by inputs gets rank 1, and a graph fed by that graph
				// gets rank 2.
				varRank[v] = rank + 1;
				grpRank[grp.getIndex()] = rank + 1;
			}
		}
		return grpRank;
	}
	
	/**
	 * Create an array with order of depending nodes for every node (excluding nodes from inputs)
	 * e.g. Node N1 - Node N2 - Node 3 - Node N4, then Node N4 will have order 3.
	 * 
	 * @return array with relative depth level (order) of nodes
	 */
	public int[] calculateNodePosition() {
		ArrayList<Integer>[] arrayVarToVar = new ArrayList[varCount];
		
		for(int i = 0; i < inpCount; i++) {
			arrayVarToVar[i] = new ArrayList<Integer>(0);
		}
		
		// Each list collects, without duplicates, every variable this one depends on directly or
		// transitively. It reuses the lists of lower-indexed variables, which must already exist.
		for(int v = inpCount; v < varCount; v++) {
			arrayVarToVar[v] = new ArrayList<Integer>(varCount);
			if( (bddmodel.getVariable(v) instanceof GraphVariable) ) {
				Graph grp = ((GraphVariable)bddmodel.getVariable(v)).getGraph();
				for(int n = 0; n < grp.getNodeCount(); n++) {
					addVarToVar(arrayVarToVar[v], arrayVarToVar[grp.getDependentIndex(n)], grp.getDependentIndex(n));
				}
			}
			
		}
		
		int[] nods = new int[this.nodCount];
		for(int n = 0; n < nodCount; n++) {
			// The position is the size of that set. Example: a node whose variable depends on v3,
			// which depends on inputs 0 and 1, gets {0,1,3}, so 3.
			nods[n] = arrayVarToVar[bddmodel.getNodeByIndex(n).getVarIndex()].size();
		}
		return nods;
	}
	
	/**
	 * Private method
	 * Adds the elements of '<prevVar>' and '<var>' itself to '<curVar>',
	 * skipping those already contained
 	 * 
	 */
	private void addVarToVar(ArrayList<Integer> curVar, ArrayList<Integer> prevVar, int var){
		for(int i = 0; i < prevVar.size(); i++) {
			if(!curVar.contains(prevVar.get(i))) {
				curVar.add(prevVar.get(i));
			}
		}
		if(!curVar.contains(var)) {
			curVar.add(var);
		}
		return;
	}
	
	public boolean[][] bindNodesToOuts(){
		//graph order search
		for(int i = 0; i < outCount; i++) {
			// Output i is bound to graph grpCount-1-i, so the last outCount graphs are the outputs
			// in reverse order. Example: 5 graphs and 2 outputs gives out0 to graph 4 and out1 to
			// graph 3.
			dmGraphsOuts[grpCount-i-1][i] = true;
			for(int j = 0; j < GLEN(grpCount-1-i); j ++) {
				downTree(GBEG(grpCount-1-i)+j, GLEN(grpCount-1-i),  i);
			}
			//free xnod
			for(int j = 0; j < nodCount; j++) {
				// Clearing only the counter re-opens every node for the next output. Old child
				// entries are overwritten because the counter restarts from 0.
				xnod[j][0] = 0;
			}
		}
		return dmGraphsOuts;
	}
	
	private int downTree(int nod, int len, int outs){
		int count = 1 ;
		int s = 0;	// support variable
		dmNodesOuts[nod][outs] = true;						// out i -> node nod
		// Variables below inpCount are primary inputs, so the walk ends there.
		if(NVAR(nod) < inpCount)
			return nod;
		// Graph k is variable inpCount+k, so this subtraction maps a variable to its graph index.
		dmGraphsOuts[NVAR(nod)-inpCount][outs] = true;		// out i -> graph dep
		// node already visited for this output
		if(xnod[nod][0] > 0) return nod;
		//first variable (may be graph)
		s = downTree(GBEG(NVAR(nod)-inpCount), GLEN(NVAR(nod)-inpCount), outs);
		xnod[nod][++xnod[nod][0]] = s;
		//the next variables (all are nodes)
		while(GLEN(NVAR(nod)-inpCount) > count) {
			s = downTree(GBEG(NVAR(nod)-inpCount) + count, GLEN(NVAR(nod)-inpCount), outs);
			xnod[nod][++xnod[nod][0]] = s;
			count++;
		}
		return nod;
	}
	
	private int NVAR(int nod) {
		return bddmodel.getNodeByIndex(nod).getVarIndex();
	}
	
	/**
	 * A graph's nodes are contiguous: GBEG(g) to GBEG(g)+GLEN(g)-1.
	 */
	private int GBEG(int graph) {
		return bddmodel.getGraphByIndex(graph).getStartIndex(); 
	}
	
	private int GLEN(int graph) {
		return bddmodel.getGraphByIndex(graph).getNodeCount();
	}

	public boolean[][] getDmGraphsOuts() {
		return dmGraphsOuts;
	}

	public int[] getGrpRank() {
		return grpRank;
	}

}
