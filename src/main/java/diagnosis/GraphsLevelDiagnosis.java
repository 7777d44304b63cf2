/*
 * Diagnoses single node faults of a BDD model at the level of its graphs and writes the results as
 * semicolon-separated CSV files in the given directory. The constructor derives a node-to-graph
 * map and a graph-to-last-node map from the model, and gets output connectivity from
 * BDDModelAnalyzer. A per-pattern graph table, graphVecs, is shared state. setGraphFaultTable or
 * either defect-level method builds it from per-pattern node fault vectors, while the macro-level
 * and frequency methods read it without building it, so one of the former must run first.
 * Macro-level diagnosis keeps the graphs touched by every detecting pattern. Defect-level
 * diagnosis further drops graphs whose node values in some passing pattern equal those of a
 * failing pattern.
 */
package diagnosis;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import model.base.Vector;
import model.bdd.BDDModel;
import model.bdd.FaultVector;
import model.bdd.Graph;

public class GraphsLevelDiagnosis {

    private BDDModel bddModel;
    /**
     * Counts cached from the model at construction; the per-graph and per-node arrays here are
     * sized by them.
     */
    private int graphCount;
    private int nodCount;
    private File directory;
    /**
     * One vector per test pattern with one entry per graph, AL or UN; null until
     * setGraphFaultTable or a defect-level method builds it.
     */
    private FaultVector[] graphVecs;
    /**
     * Index of the graph that owns each node, filled by generateNodGraphArray.
     */
    private int[] nodXgraph;
    /**
     * Index of the last node of each graph; a graph's nodes are taken to run from the previous
     * graph's last node plus one up to this value.
     */
    private int[] graphXnod;
    private int[] ranks;
    /**
     * Per graph, a row of flags from the analyzer; graphs with equal rows count as one cone in
     * getConesSuspected.
     */
    private boolean[][] dmGraphsOuts;
    private static final String CSV_FILE = ".csv";
    
    public GraphsLevelDiagnosis (BDDModel bddModel, File directory) {
        this.bddModel = bddModel;
        this.graphCount = bddModel.getGraphCount();
        this.nodCount = bddModel.getNodeCount();
        this.directory = directory;
        this.graphVecs = null;
        nodXgraph = generateNodGraphArray();
        // Derived from nodXgraph, so it has to come after generateNodGraphArray.
        graphXnod = getGraphXnodArray(nodXgraph);
        BDDModelAnalyzer bddAnalyzer = new BDDModelAnalyzer (this.bddModel);
        bddAnalyzer.connectOutsToNodesGraphs();
        ranks = bddAnalyzer.setRanksToGraphs();
        dmGraphsOuts = bddAnalyzer.bindNodesToOuts();        
    }
    
    /**
     * Replaces graphVecs with a table built from fv, which holds one vector per pattern with one
     * entry per node; call it before calculateMacroTestedFrequency or the macro-level methods.
     */
    public void setGraphFaultTable (FaultVector [] fv) {
        graphVecs = buildGraphFaultTable (nodXgraph, fv);
    }
    
    /**
     * Writes circuit + "_GrphLvlFreq.csv" with one line per graph holding how many patterns have
     * AL for that graph.
     */
    public void calculateMacroTestedFrequency (String circuit) {
        int[] graphFreq = calcGraphFreq(graphVecs);
        String fname = circuit + "_GrphLvlFreq" + CSV_FILE;
        writeToCSVFile (fname, graphFreq);
    }
    
    /**
     * Writes a header of columns, then each row of data after a line break, every cell followed by
     * a semicolon, then a Time cell. If columns or data is null, the thrown IOException is caught
     * here, only a message is printed and no file is opened.
     */
    private void writeToCSVFile(File directory, String fname, String[] columns, String[][] data, String time) {
        PrintWriter writer = null;
        File fcsv = new File (directory + File.separator + fname);
        
        try {
            if (columns == null || data == null) {
                throw new IOException("Data is missed");
            }
            writer = new PrintWriter (new BufferedWriter (new FileWriter (fcsv)));
            for (String column : columns) {
                writer.print(column + ";");
            }
            for (int i = 0; i < data.length; i++) {
                writer.println();
                for (String cell : data[i]) {
                    writer.print(cell + ";");
                }
            }
            writer.println("Time:" + ";" + time);
            writer.close();
        } catch (IOException e) {
            System.out.println("Cannot write to file: " + directory + File.separator + fname);
        } finally {
            // Also covers a write that fails midway; closing an already closed PrintWriter has no
            // effect.
            if (writer != null) writer.close();
        }
    }
    
    /**
     * Returns, in ascending order, the indices of patterns whose entry for node index equals ftype
     * or AL, i.e. the patterns that detect that fault. Example: entries LO, UN, AL for three
     * patterns with ftype LO give {0, 2}.
     */
    private int [] findFailedPatterns (FaultVector[] fv, byte ftype, int index) {
        ArrayList<Integer> failedTP = new ArrayList<> (fv.length);
        byte f;
        for (int i = 0; i < fv.length; i++) {
            f = fv[i].get(index);
            // An AL entry counts as a failure for either fault type.
            if (f == ftype || f == FaultVector.AL) 
                failedTP.add (i);
        }
        return arrayListToArray (failedTP);
    }
    
    /**
     * Keeps only graphs that carry AL in every failing pattern. With no failing patterns every
     * graph qualifies.
     */
    private int [] findSuspectedGraphs (int[] failedTP, FaultVector [] fv, 
            FaultVector[] graphVecs, int[] graphXnod, Vector[] nodValues) {
        ArrayList<Integer> graphSusp = new ArrayList<>(graphCount);
        
        int count;
        for (int i = 0; i < graphCount; i++) {
            count = 0; 
            for (int j = 0; j < failedTP.length; j++) {
                if (graphVecs [failedTP[j]].get (i) == FaultVector.AL) count++;
            }
            if (count == failedTP.length) {
                graphSusp.add (i);
            }
        }
        return arrayListToArray (graphSusp);
    }
    
    /**
     * For each suspected graph, collects the non-failing patterns that still touch that graph (AL
     * in graphVecs). It keeps the graph only if isGraphSuspected finds no such pattern whose node
     * values over the graph equal those of a failing pattern.
     */
    private int [] findPassedTPbySuspGraphs (int [] graphSusp, int [] failedTP, 
            FaultVector [] fv, FaultVector[] graphVecs, int[] graphXnod, Vector[] nodValues) {
        ArrayList <Integer> graphs = new ArrayList<> (graphSusp.length);
        int [] passedTP;
        int startNode;
        for (int i = 0; i < graphSusp.length; i++) {
            int k = 0;
            ArrayList <Integer> passedTPList = new ArrayList<> (fv.length);
            // First node of the graph: 0 for graph 0, otherwise one past the previous graph's last
            // node. Example: graphXnod {2, 3, 5} gives graph 2 the nodes 4 to 5.
            startNode = (graphSusp[i] == 0) ? 0 : graphXnod[graphSusp[i]-1]+1;
            for (int m = 0; m < graphVecs.length; m++) {
                // failedTP is ascending, so one pointer k walks it in step with m to skip failing
                // patterns. k stops at the last entry, and later m values are larger than that
                // entry, so they are no longer skipped.
                if (failedTP[k] == m) {
                    if (failedTP.length - 1 != k) k++;
                    continue;
                }
                if (graphVecs [m].get (graphSusp[i]) == FaultVector.AL)
                    passedTPList.add (m);
            }
            passedTP = arrayListToArray (passedTPList);

            if (isGraphSuspected (startNode, graphXnod[graphSusp[i]], failedTP, passedTP, nodValues))
                graphs.add (graphSusp[i]);
        }
        return arrayListToArray (graphs);
    }
    
    /**
     * Unboxes into a new int array in list order.
     */
    private int [] arrayListToArray (ArrayList<Integer> list) {
        int [] array = new int [list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
    
    /**
     * Returns false as soon as some failing pattern and some passing pattern agree on every node
     * value from startNode to endNode, since the same graph state then gave both outcomes. With no
     * passing patterns it returns true. Example: nodes 3 to 5 valued 1,0,1 in both patterns take n
     * to 6, which is endNode + 1, so the graph is cleared.
     */
    private boolean isGraphSuspected (int startNode, int endNode, int[] failedTP, int[] passedTP, Vector [] nodValues) {
        int n;
        for (int f = 0; f < failedTP.length; f++) {
            for (int p = 0; p < passedTP.length; p++) {
                n = startNode;
                while (n <= endNode) {
                    if (nodValues [failedTP[f]].get(n) != nodValues [passedTP[p]].get(n)) 
                        break;
                    n++;
                }
                // n reaches endNode + 1 only when no node in the range differed.
                if (n == endNode+1) return false;
            }
        }
        return true;
    }  
    
    /**
     * Prints the suspected graphs, then counts distinct output rows among them. Each graph not yet
     * used starts a cone, prints its row and marks every later graph with an equal row as used.
     * Example: rows 101, 011, 101 give 2 cones.
     */
    private int getConesSuspected (int[] graphSusp, boolean[][] dmGraphsOuts) {
        int cones = 0;
        boolean[] isUsed = new boolean [graphSusp.length];
        Arrays.fill(isUsed, false);
        
        System.out.println("suspected graphs");
        for (int i = 0; i < graphSusp.length; i++)
            System.out.println(" " + graphSusp[i]);
        System.out.println();
        
        for (int i = 0; i < graphSusp.length; i++) {
            if (!isUsed[i]) {
                System.out.print(booleanToString(dmGraphsOuts[graphSusp[i]]) + " ");
                isUsed[i] = true;
                for (int j = i+1; j < graphSusp.length; j++) {
                    if (Arrays.equals(dmGraphsOuts[graphSusp[i]], dmGraphsOuts[graphSusp[j]])) 
                        isUsed[j] = true;
                }
                cones++;
            }
        }
        System.out.println(" Cones: " + cones);
        return cones;
    }
    
    /**
     * Example: {true, false, true} becomes "101".
     */
    private String booleanToString (boolean[] outputs) {
        char []outs = new char[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            outs[i] = outputs[i] == true ? '1' : '0';
        }
        return String.valueOf(outs);
    }
    
    /**
     * Runs defect-level diagnosis for every node fault listed in faults, LO first and then HI, and
     * writes per-graph average candidate counts to fname + tested + "f.csv". Failed patterns pick
     * the candidate graphs, which passing patterns then prune. min starts at graphCount and max at
     * 0, so with nothing tested they stay at those values.
     */
    public void diagnozeDefectLevelAllFaults(FaultVector[] fv, FaultVector faults,
            Vector[] nodValues, String fname) {
        long startTime = System.currentTimeMillis();
        int [] failedTP;
        int [] graphSusp;
        int suspected;
        int sum = 0, min = graphCount, max = 0, tested = 0;
        int [] grpAvrg = new int [graphCount];
        int [] grpFcount = new int[graphCount];
        Arrays.fill(grpAvrg, 0);
        Arrays.fill(grpFcount, 0);
        
        // Built only if absent; a table set earlier from other vectors is kept.
        if (graphVecs == null) graphVecs = buildGraphFaultTable(nodXgraph, fv);
        
        System.out.println("N: ");
        for (int findex = 0; findex < nodCount; findex++) {
            if (findex % 20 == 0) System.out.print(findex + " ");
            // Each node is tried as type LO and then HI. An AL fault entry means both types are
            // diagnosed.
            byte ftype = FaultVector.LO;
            for (int f = 0; f < 2; f++) {
                if (f == 1) ftype = FaultVector.HI;
                if (faults.get(findex) == FaultVector.AL || faults.get(findex) == ftype) {
                    failedTP = findFailedPatterns(fv, ftype, findex);
                    graphSusp = findSuspectedGraphs (failedTP, fv, graphVecs, graphXnod, nodValues);
                    graphSusp = findPassedTPbySuspGraphs(graphSusp, failedTP, fv, graphVecs, graphXnod, nodValues);
                    suspected = graphSusp.length;
                    sum += suspected;
                    // Totals are filed under the graph that contains the faulty node; dividing by
                    // grpFcount later gives the average per graph.
                    grpAvrg[nodXgraph[findex]] += suspected;
                    grpFcount[nodXgraph[findex]]++;
                    tested++;
                    if (max < suspected) max = suspected;
                    if (min > suspected) min = suspected;
                }
            }
        }
        writeGrpDiagByNodesToCSVFile(fname + tested + "f" + CSV_FILE, grpAvrg, grpFcount,
                min, max, sum, tested, StartGraphLevelDiagnosis.getTime(startTime));
        System.out.println("Defect-level diagnosis completed");
    }
    
    /**
     * Same diagnosis as diagnozeDefectLevelAllFaults, but only for the faults listed in
     * listRFIndex. The parallel listRFType gives HI for true and LO for false.
     */
    public void diagnozeDefectLevelRndFaults (FaultVector[] fv, FaultVector faults, 
            Vector[] nodValues, String fname, ArrayList<Integer> listRFIndex, ArrayList<Boolean> listRFType) {
        long startTime = System.currentTimeMillis();
        
        int [] failedTP;
        int [] graphSusp;
        int suspected;
        int sum = 0, min = graphCount, max = 0, tested = 0;
        int [] grpAvrg = new int [graphCount];
        int [] grpFcount = new int[graphCount];
        Arrays.fill(grpAvrg, 0);
        Arrays.fill(grpFcount, 0);
        
        if (graphVecs == null)  graphVecs = buildGraphFaultTable(nodXgraph, fv);
        System.out.print("G: " );
        for (int i = 0; i < listRFIndex.size(); i++) {
            int findex = listRFIndex.get(i);
            byte ftype = (listRFType.get(i)) ? FaultVector.HI : FaultVector.LO;
            // Faults whose entry matches neither the requested type nor AL are skipped and not
            // counted in tested.
            if (!(faults.get(findex) == FaultVector.AL || faults.get(findex) == ftype)) continue;
            // Progress uses the list position i, so a skipped fault at a multiple of 20 prints
            // nothing.
            if (i % 20 == 0) System.out.print(i + " ");
            failedTP = findFailedPatterns(fv, ftype, findex);
            graphSusp = findSuspectedGraphs (failedTP, fv, graphVecs, graphXnod, nodValues);
            graphSusp = findPassedTPbySuspGraphs(graphSusp, failedTP, fv, graphVecs, graphXnod, nodValues);
            suspected = graphSusp.length;
            sum += suspected;
            grpAvrg[nodXgraph[findex]] += suspected;
            grpFcount[nodXgraph[findex]]++;
            tested++;
            if (max < suspected) max = suspected;
            if (min > suspected) min = suspected;
        }
        writeGrpDiagByNodesToCSVFile(fname + tested + "f" + CSV_FILE, grpAvrg, grpFcount,
                min, max, sum, tested, StartGraphLevelDiagnosis.getTime(startTime)); 
        System.out.println("Defect-level diagnosis completed");
    }
    
    /**
     * grpAvrg holds summed candidate counts per graph, which are turned into averages here; graphs
     * with no tested fault get no row. The first AVRG divides the summed rows and the second
     * divides sum by tested. With the callers here both give the same value, and with tested 0
     * both print NaN.
     */
    private void writeGrpDiagByNodesToCSVFile (String fname, int[]grpAvrg, int[] grpFcount, 
            int min, int max, int sum, int tested, String time) {
        PrintWriter writer = null; 
        File fcsv = new File (directory + File.separator + fname);
        int dcount = 0, fcount = 0;
        
        try {
            writer = new PrintWriter (new BufferedWriter (new FileWriter (fcsv)));
            writer.println("G:" + ";" + "Diag:"+ ";");
            for (int g = 0; g < graphCount; g++) {
                if (grpFcount[g] != 0) {
                    writer.printf("%d;%.2f\n", g, (double)grpAvrg[g] / (double)grpFcount[g]);
                    dcount += grpAvrg[g];
                    fcount += grpFcount[g];
                }
            }
            writer.printf("MIN:;%d;\nMAX:;%d\n", min, max);
            writer.printf("AVRG:;%.2f\n", (double)dcount/(double)fcount);
            writer.printf("AVRG:;%.2f\n", (double)sum / (double)tested);
            writer.println("Time:" + ";" + time);
            writer.close();
        } catch (IOException e) {
            System.out.println("Cannot write to file: " + directory + File.separator + fname);
        } finally {
            if (writer != null) writer.close();
        }
    }
    
    /**
     * Records each graph's last node by finding where nodXgraph first switches to the next graph
     * index, so nodes must be grouped by graph in ascending order. Example: {0,0,0,1,2,2} with 3
     * graphs gives {2, 3, 5}; the last entry is always set to nodCount - 1.
     */
    private int[] getGraphXnodArray (int [] nodXgraph) {
        int[] graphXnod = new int [graphCount];
        int graph = 1;
        for (int i = 0; i < nodXgraph.length; i++) {
            if (graph == nodXgraph[i]) {
                graphXnod [graph-1] = i-1;
                graph++;
            }
        }
        graphXnod[graphCount - 1] = nodCount - 1;
        return graphXnod;
    }
    
    /**
     * Counts, per graph, the patterns whose graph vector has AL there. Requires graphVecs to be
     * set.
     */
    private int [] calcGraphFreq (FaultVector[] graphVecs) {
        int[] graphFreq = new int[graphCount];
        Arrays.fill (graphFreq, 0);
        for (int i = 0; i < graphVecs.length; i++) {
            for (int j = 0; j < graphVecs[i].length(); j++) {
                if(graphVecs[i].get(j) == FaultVector.AL) graphFreq[j]++;
            }
        }
        return graphFreq;
    }
    
    /**
     * Writes one line per graph, with line i holding graphFreq[i] followed by a semicolon.
     */
    private void writeToCSVFile(String fname, int[] graphFreq) {
        PrintWriter writer = null; 
        File fcsv = new File (directory + File.separator + fname);
        
        try {
            writer = new PrintWriter (new BufferedWriter (new FileWriter (fcsv)));
            for (int i = 0; i < graphFreq.length; i++) {
                writer.println(graphFreq[i] + ";");
            }
            writer.close();
        } catch (IOException e) {
            System.out.println("Cannot write to file: " + directory + File.separator + fname);
        } finally {
            if (writer != null) writer.close();
        }
    }
    
    /**
     * Fills each node's slot with the index of the graph that lists it. A node in no graph keeps
     * 0, and a node listed twice keeps the later graph.
     */
    private int[] generateNodGraphArray() {
        int[] array = new int[nodCount];
        for (int i = 0; i < graphCount; i++) {
            Graph graph = bddModel.getGraphByIndex(i);
            for (int j = 0; j < graph.getNodeCount(); j++) {
                array[graph.getNodeIndex(j)] = i;
            }
        }
        return array;
    }

    /**
     * Builds one vector per pattern, one entry per graph. A graph gets AL if any of its nodes has
     * a non-UN entry in that pattern, otherwise it keeps UN. Example: graph 0 holds nodes 0-2 and
     * graph 1 holds node 3; entries {UN,HI,UN,UN} give {AL,UN}.
     */
    private FaultVector[] buildGraphFaultTable(int[] nodGraph, FaultVector[] fvecs) {
        FaultVector[] graphVecs = new FaultVector[fvecs.length];
        for (int i = 0; i < fvecs.length; i++) {
            graphVecs[i] = new FaultVector(graphCount, FaultVector.UN);
            for (int j = 0; j < fvecs[i].length(); j++) {
                if (fvecs[i].get(j) != FaultVector.UN) {
                    graphVecs[i].set(nodGraph[j], FaultVector.AL);
                }
            }
        }
        return graphVecs;
    }
    
    /**
     * graphVecs must already exist, through setGraphFaultTable or a defect-level call, because
     * this method never builds it. Column 0 of the result is for fault type LO and column 1 for
     * HI. Untested ones count 0.
     */
    public int[][] diagnozeMacroLevelAllFaults (FaultVector [] fv, String circuit, 
            String fname, int allpatterns, FaultVector faultsTested) {
        long startTime = System.currentTimeMillis();
        int [][] diag = new int [nodCount][2];
        FaultVector diagnoz;
        // coverage divides the summed counts and also names the output file, fname + coverage +
        // "f.csv".
        int coverage = faultsTested.getCoverage();
        byte faulttype;
        for (int i = 0; i < nodCount; i++) {
            faulttype = FaultVector.LO;
            for (int f = 0; f < 2; f++) {
                if (faultsTested.get(i) == faulttype || faultsTested.get(i) == FaultVector.AL) {  
                    // Every graph starts suspected. Each pattern that detects the fault clears the
                    // graphs it leaves at UN. What stays is the set of graphs touched by all
                    // detecting patterns, or all graphCount if none detects it.
                    diagnoz = new FaultVector(graphCount, FaultVector.AL);
                    for (int j = 0; j < fv.length; j++) {
                        // Example with three graphs: detecting patterns with graph vectors
                        // {AL,UN,AL} and {AL,AL,UN} leave {AL,UN,UN}, so 1 graph is counted.
                        if (fv[j].get(i) == faulttype || fv[j].get(i) == FaultVector.AL) {
                            for (int k = 0; k < graphCount; k++) {
                                if (graphVecs[j].get(k) == FaultVector.UN)
                                    diagnoz.set(k, FaultVector.UN);
                            }
                        }
                    }
                    diag[i][f] = countMacrosSuspected(diagnoz);
                } else {
                    diag[i][f] = 0;
                }
                faulttype = FaultVector.HI;
            }
        }

        //Calculate diagnosis ratio
        int sum = 0;
        for (int i = 0; i < diag.length; i++) 
            sum += diag[i][0] + diag[i][1];
        // Writes one row: the circuit, the counts summed over both columns divided by coverage to
        // two decimals, and the pattern count as fv.length//allpatterns.
        writeToCSVFile (directory, fname + coverage + "f" + CSV_FILE, 
                new String[] {"circuit", "Graph Diagnosis", "All Vecs"},
                new String[][] {{circuit, String.format("%.2f", 
                    (double) sum / (double) coverage), fv.length + "//" + allpatterns}}, 
                StartGraphLevelDiagnosis.getTime(startTime));
        System.out.println("Macro-level diagnosis completed");
        return diag;
    }
    
    /**
     * Macro-level diagnosis for the listed faults only, without checking that a fault is tested; a
     * fault that no pattern detects keeps all graphCount graphs. graphVecs must already be built.
     * Result i belongs to list entry i, and the CSV average divides by the list size, so an empty
     * list prints NaN.
     */
    public int [] diagnozeMacroLevelRndFaults (FaultVector [] fv, ArrayList<Integer> listRFIndex, 
            ArrayList<Boolean> listRFType, String circuit, String fname, int allpatterns) {
        long startTime = System.currentTimeMillis();
        int [] diag = new int [listRFIndex.size()];
        byte ftype;
        int findex;
        FaultVector diagnoz;
        for (int i = 0; i < listRFIndex.size(); i++) {
            findex = listRFIndex.get(i);
            ftype = (listRFType.get(i))? FaultVector.HI : FaultVector.LO;
            diagnoz = new FaultVector(graphCount, FaultVector.AL);
            for (int j = 0; j < fv.length; j++) {
                if (fv[j].get(findex) == ftype || fv[j].get(findex) == FaultVector.AL) {
                    for (int k = 0; k < graphCount; k++) {
                        if (graphVecs[j].get(k) == FaultVector.UN)
                            diagnoz.set(k, FaultVector.UN);
                    }
                }
            }
            diag[i] = countMacrosSuspected(diagnoz);
        }
        int sum = 0;
        for (int i = 0; i < diag.length; i++) 
            sum += diag[i];
        writeToCSVFile (directory, fname + listRFIndex.size() + "f" + CSV_FILE, 
                new String[] {"circuit", "Graph Diagnosis", "All Vecs"},
                new String[][] {{circuit, String.format("%.2f", (double) sum / (double) diag.length), 
                    fv.length + "//" + allpatterns}}, 
                StartGraphLevelDiagnosis.getTime(startTime));
        System.out.println("Macro-level diagnosis completed");
        return diag;
    }

    /**
     * Counts AL entries in the first graphCount positions.
     */
    private int countMacrosSuspected (FaultVector fv) {
        int faults = 0;
        for (int i = 0; i < graphCount; i++) {
            if (fv.get(i) == FaultVector.AL) faults++;
        }
        return faults;
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller affect later diagnosis.
     */
    public FaultVector[] getGraphVecs() {
        return graphVecs;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public int[] getNodXgraph() {
        return nodXgraph;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public int[] getGraphXnod() {
        return graphXnod;
    }
      
}
