/*
 * Holds a structural BDD model: indexed variables, some of which carry a graph of nodes, plus
 * separate tables for inputs and outputs. Reading runs header, allocation, body: readHeader takes
 * the STAT# counts and MODE#, initModel sizes the arrays from those counts, readBody hands each
 * variable to addVariable, and readModel checks that the counted totals equal the declared ones.
 * Queries find variables by index in vars or by name in the hash tables, and writeModel prints the
 * model back in the same header format.
 */
package model.bdd;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import model.base.ModelException;
import model.base.ModelFormatException;
import model.base.ModelReader;

public class BDDModel
{
    /**
     * Empty model: all declared counts are zero, so initModel builds zero-length arrays and
     * tables.
     */
    public BDDModel()
    {
        statNods = 0;
        statVars = 0;
        statGrps = 0;
        statInps = 0;
        statCons = 0;
        statOuts = 0;

        initModel();
    }

    /**
     * Parses the whole model at once; readModel closes the reader even when parsing fails.
     */
    public BDDModel(Reader modelSource) throws ModelFormatException, IOException
    {
        readModel(new ModelReader(modelSource));
    }

    public BDDModel(File file) throws ModelFormatException, IOException
    {
        readModel(new ModelReader(file));
        // The file is recorded only after a successful read, and only this constructor records
        // one.
        modelFile = file;
    }

    public BDDModel(URL source) throws ModelFormatException, IOException
    {
        readModel(new ModelReader(source));
    }

    /**
     * Deep copy: each variable is copied by its concrete type, then the input and output tables
     * are rebuilt by index from the new vars array, so the copy's tables point at its own Variable
     * objects. It needs every slot of model.vars filled, which a complete read ensures.
     */
    public BDDModel(BDDModel model)
    {
        statNods = model.statNods;
        statVars = model.statVars;
        statGrps = model.statGrps;
        statInps = model.statInps;
        statCons = model.statCons;
        statOuts = model.statOuts;
        cntNods = model.cntNods;
        cntVars = model.cntVars;
        cntGrps = model.cntGrps;
        cntInps = model.cntInps;
        cntCons = model.cntCons;
        cntOuts = model.cntOuts;

        vars = new Variable[model.vars.length];
        hashVars = new Hashtable(model.hashVars.size() * 2 + 1);
        
        for (int i = 0; i < model.vars.length; i++)
        {
            if (model.vars[i] instanceof GraphVariable)
                vars[i] = new GraphVariable((GraphVariable)model.vars[i]);
            else
                vars[i] = new Variable(model.vars[i]);
    
            hashVars.put(vars[i].name, vars[i]);
        }

        inps = new Variable[model.inps.length];
        hashInps = new Hashtable(model.hashInps.size() * 2 + 1);
        
        for (int i = 0; i < inps.length; i++)
        {
            // Looking up by index makes inps hold the same copied objects as vars, as in the
            // original model.
            inps[i] = vars[model.inps[i].index];
            hashInps.put(inps[i].name, inps[i]);
        }

        outs = new Variable[model.outs.length];
        hashOuts = new Hashtable(model.hashOuts.size() * 2 + 1);
        
        for (int i = 0; i < outs.length; i++)
        {
            outs[i] = vars[model.outs[i].index];
            hashOuts.put(outs[i].name, outs[i]);
        }
    }

    public void printModel(OutputStream out)
    {
        // Auto-flush pushes each println to the stream; the writer is never closed, so out stays
        // open.
        writeModel(new PrintWriter(out, true));
    }
    
    public String toString()
    {
        StringWriter sw = new StringWriter();
        writeModel(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * These getters report the counts declared in the STAT# header; after a read, readModel has
     * already checked that they match what was loaded.
     */
    public int getNodeCount()
    {
        return statNods;
    }

    public int getVarCount()
    {
        return statVars;
    }

    public int getGraphCount()
    {
        return statGrps;
    }

    public int getInputCount()
    {
        return statInps;
    }

    public int getOutputCount()
    {
        return statOuts;
    }

    public int getConstCount()
    {
        return statCons;
    }

    /**
     * Linear search of the graph's nodes by index relative to that graph; null when either the
     * graph or the node is absent.
     */
    public String getNodeName(int graphIndex, int nodeIndex)
    {
        Graph g = getGraphByIndex(graphIndex);

        if (g == null)
            return null;

        for (int i = 0; i < g.nods.length; i++)
            if (g.nods[i].relIndex == nodeIndex)
                return g.nods[i].name;

        return null;
    }

    public String getNodeName(int nodeAbsIndex)
    {
        Node n = getNodeByIndex(nodeAbsIndex);

        if (n == null)
            return null;

        return n.name;
    }

    public String getVariableName(int varIndex)
    {
        return vars[varIndex].name;
    }

    /**
     * A missing name makes get return null, and reading its index then throws
     * NullPointerException, which becomes a ModelException; a null name reaches the same message
     * because Hashtable rejects null keys.
     */
    public int getVariableIndex(String varName) throws ModelException
    {
        try
        {
            return ((Variable)hashVars.get(varName)).index;
        }
        catch (NullPointerException ex)
	{
            throw new ModelException("No such variable:" + varName);
        }
    }

    public int getInputVariableIndex(String varName) throws ModelException
    {
        try
        {
            return ((Variable)hashInps.get(varName)).index;
        }
        catch (NullPointerException ex)
	{
            throw new ModelException("No such input:" + varName);
        }
    }

    public int getOutputVariableIndex(String varName) throws ModelException
    {
        try
        {
            return ((Variable)hashOuts.get(varName)).index;
        }
        catch (NullPointerException ex)
	{
            throw new ModelException("No such output:" + varName);
        }
    }

    public int[] getInputsIndexes()
    {
        int[] indexes = new int[inps.length];

        for (int i = 0; i < inps.length; i++)
            indexes[i] = inps[i].index;

        return indexes;
    }

    public int[] getOutputsIndexes()
    {
        int[] indexes = new int[outs.length];

        for (int i = 0; i < outs.length; i++)
            indexes[i] = outs[i].index;

        return indexes;
    }

    public boolean getValue(int varIndex)
    {
        return vars[varIndex].value;
    }

    public boolean isInput(int varIndex)
    {
        return vars[varIndex].isInput;
    }

    public boolean isOutput(int varIndex)
    {
        return vars[varIndex].isOutput;
    }

    public boolean isConst(int varIndex)
    {
        return vars[varIndex].isConst;
    }

    public boolean isDelay(int varIndex)
    {
        return vars[varIndex].isDelay;
    }

    public boolean isGraphVariable(int varIndex)
    {
        return (vars[varIndex] instanceof GraphVariable);
    }

    /**
     * The index is not range-checked here, so a bad index throws ArrayIndexOutOfBoundsException.
     */
    public void force(int varIndex, boolean value)
    {
        vars[varIndex].force(value);
    }

    /**
     * Hands the complete vars array to every variable in index order; a ModelException from any
     * variable stops the loop.
     */
    public void resolveDependencies() throws ModelException
    {
        for (int i = 0; i < vars.length; i++)
            vars[i].resolveDependencies(vars);
    }

    public Variable getVariable(int varIndex)
    {
        return vars[varIndex];
    }

    /**
     * Graphs have no table of their own, so every variable is scanned; returns the first graph
     * with a matching index, or null.
     */
    public Graph getGraphByIndex(int graphIndex)
    {
        for (int i = 0; i < vars.length; i++)
            if (vars[i] instanceof GraphVariable)
            {
                Graph g = ((GraphVariable)vars[i]).graph;

                if (g.index == graphIndex)
                    return g;
            }

        return null;
    }

    /**
     * Picks the first graph whose absolute start..end span holds the index and searches only its
     * nodes; if that graph lacks the node the search ends with null without trying other graphs.
     */
    public Node getNodeByIndex(int nodeAbsIndex)
    {
        for (int i = 0; i < vars.length; i++)
            if (vars[i] instanceof GraphVariable)
            {
                Graph g = ((GraphVariable)vars[i]).graph;

                if (nodeAbsIndex >= g.getStartIndex() && nodeAbsIndex <= g.getEndIndex())
                {
                    for (int j = 0; j < g.nods.length; j++)
                        if (g.nods[j].absIndex == nodeAbsIndex)
                            return g.nods[j];

                    return null;
                }
            }

        return null;
    }
    
    /**
     * Sizes arrays and tables from the STAT# counts, so the header must be read first; the running
     * counters restart at zero.
     */
    private void initModel()
    {
        vars = new Variable[statVars];
        inps = new Variable[statInps];
        outs = new Variable[statOuts];

        hashVars = new Hashtable(statVars * 2 + 1);
        hashInps = new Hashtable(statInps * 2 + 1);
        hashOuts = new Hashtable(statOuts * 2 + 1);

        cntNods = 0;
        cntVars = 0;
        cntGrps = 0;
        cntInps = 0;
        cntCons = 0;
        cntOuts = 0;
    }

    private void readModel(ModelReader reader) throws ModelFormatException, IOException
    {
        try
        {
            // The order matters: initModel needs the counts that readHeader has just set.
            readHeader(reader);
            initModel();
            readBody(reader);
        }

        catch (ModelFormatException ex)
        {
            // Any format error from the header or body is rethrown with the reader's current line
            // count, giving "Error (line N): ...".
            throw new ModelFormatException(reader.getLineCount(), ex.getMessage());
        }

        finally
        {
            reader.close();
        }

        // The body must supply exactly the declared numbers; for example, STAT# declaring 3 Vars
        // with only two VAR# entries fails here, after the reader is closed and without a line
        // number.
        if (cntNods != statNods
         || cntVars != statVars
         || cntGrps != statGrps
         || cntInps != statInps
         || cntCons != statCons
         || cntOuts != statOuts
           )
            throw new ModelFormatException
            (
                "Model is not complete (" + cntNods + " Nods, " + cntVars + " Vars, " + cntGrps + " Grps, "
              + cntInps + " Inps, " + cntCons + " Cons, " + cntOuts + " Outs)"
            );
    }

    private void readHeader(ModelReader reader) throws ModelFormatException, IOException
    {
        // The first two significant lines must be STAT# and MODE# in either order; a leading MODE#
        // line is swapped into second place.
        String headerStr1 = reader.readSignificantLine();
        String headerStr2 = reader.readSignificantLine();

        if (headerStr1 == null || headerStr2 == null)
            throw new ModelFormatException("STAT# or MODE# statements are missing");

        if (headerStr1.startsWith("MODE#"))
        {
            String s = headerStr1;
            headerStr1 = headerStr2;
            headerStr2 = s;
        }

        // The prefix includes a trailing space, so a line such as "STAT#5 Nods" is rejected.
        if (!headerStr1.startsWith("STAT# "))
            throw new ModelFormatException("STAT# is missing");

        readStat(headerStr1.substring(headerStr1.indexOf('#') + 1).trim());

        if (!headerStr2.startsWith("MODE# "))
            throw new ModelFormatException("MODE# is missing");

        readMode(headerStr2.substring(headerStr2.indexOf('#') + 1).trim());
    }

    private void readStat(String statStr) throws ModelFormatException
    {
        StringTokenizer st = new StringTokenizer(statStr, ",");
        // -1 marks a count not yet seen, so the final check catches any name that never appeared.
        statGrps = -1;
        statVars = -1;
        statNods = -1;
        statOuts = -1;
        statCons = -1;
        statInps = -1;

        // Exactly six comma-separated tokens are required; an unknown or repeated name takes a
        // slot without filling another count, which then stays -1 and fails the completeness
        // check.
        if (st.countTokens() != 6)
            throw new ModelFormatException("some values in STAT# are missing or duplicate");

        while (st.hasMoreTokens())
        {
            String token = st.nextToken().trim();
            // Each token is "number name", split at the first space: "12 Nods" gives value 12 and
            // name "Nods", and names match regardless of case.
            int i = token.indexOf(' ');

            if (i < 0)
                throw new ModelFormatException("invalid token in STAT#: " + token);

            String numStr = token.substring(0, i).trim();
            String nameStr = token.substring(i).trim();

            int value;
            
            try
            {
                value = Integer.parseInt(numStr);
            }

            catch (NumberFormatException ex)
            {
                throw new ModelFormatException("can't recognize number value in STAT# token: " + token);
            }

            if (nameStr.equalsIgnoreCase("Nods"))
                statNods = value;

            else if (nameStr.equalsIgnoreCase("Vars"))
                statVars = value;

            else if (nameStr.equalsIgnoreCase("Grps"))
                statGrps = value;

            else if (nameStr.equalsIgnoreCase("Inps"))
                statInps = value;

            else if (nameStr.equalsIgnoreCase("Cons"))
                statCons = value;

            else if (nameStr.equalsIgnoreCase("Outs"))
                statOuts = value;
        }
        
        if (statNods < 0 || statVars < 0 || statGrps < 0 || statInps < 0 || statCons < 0 || statOuts < 0)
            throw new ModelFormatException("STAT# line is not complete");
    }

    private void readMode(String modeStr) throws ModelFormatException
    {
        // Matched without regard to case, so "structural" is accepted as well.
        if (!modeStr.equalsIgnoreCase("STRUCTURAL"))
            throw new ModelFormatException("Invalid #MODE: " + modeStr + ". Only STRUCTURAL mode is supported");
    }

    /**
     * A VAR# line starts a pending variable, which the next VAR# line or the end of input adds as
     * a plain variable. A GRP# line, given with the reader to Graph, turns the pending variable
     * into a GraphVariable, adds it and clears the slot. Lines with neither prefix are skipped.
     */
    private void readBody(ModelReader reader) throws ModelFormatException, IOException
    {
        String string;
        Variable var = null;

        while ((string = reader.readSignificantLine()) != null)
        {
            if (string.startsWith("VAR#"))
            {
                if (var != null)
                    addVariable(var);

                var = new Variable(string);
            }

            else if (string.startsWith("GRP#"))
            {
                if (var != null)
                {
                    Graph g = null;

                    try
                    {
                        g = new Graph(string, reader);
                    }

                    catch (ModelFormatException ex)
                    {
                        throw new ModelFormatException("VAR# " + var.index + ": error while reading variable graph: " + ex.getMessage()); 
                    }

                    var = new GraphVariable(var, g);

                    try
                    {
                        addVariable(var);
                        // Clearing var keeps the end-of-input step from adding this variable twice
                        // and makes a following GRP# fail as "GRP# without VAR#".
                        var = null;
                    }
                    
                    catch (ModelFormatException ex)
                    {
                        throw new ModelFormatException("VAR# " + var.index + ": error while adding variable to model: " + ex.getMessage());
                    }
                }

                else
                    throw new ModelFormatException("GRP# without VAR#");
            }
        }

        try
        {
            if (var != null)
                addVariable(var);
        }

        catch (ModelFormatException ex)
        {
            throw new ModelFormatException("VAR# " + var.index + ": error while adding variable to model: " + ex.getMessage());
        }
    }

    /**
     * Checks the flag combinations, books the variable into the input and output tables and
     * counters, then stores it at its own index. Graph variables may not be input or constant,
     * constants may carry no other flag, and inputs may not be delay or output.
     */
    private void addVariable(Variable var) throws ModelFormatException
    {
        if (var instanceof GraphVariable)
        {
            if (var.isInput || var.isConst)
                throw new ModelFormatException("graph variables cannot be input- or constant- type");

            cntNods += ((GraphVariable)var).getNodeCount();
            cntGrps++;
        }

        if (var.isConst && (var.isInput || var.isOutput || var.isDelay))
            throw new ModelFormatException("constant variables cannot be input-, output- or delay-type");

        if (var.isInput && (var.isDelay || var.isOutput))
            throw new ModelFormatException("input variables cannot have 'delay' or 'output' flags");

        if (var.isInput)
        {
            // A full inps array means more input variables than STAT# declared.
            if (cntInps >= inps.length)
                throw new ModelFormatException("extra input variable: " + var.name);

            inps[cntInps++] = var;

            // Hashtable.put returns the entry it replaced, so a non-null result reveals a repeated
            // input name.
            if (hashInps.put(var.name, var) != null)
                throw new ModelFormatException("duplicate input name:" + var.name);
        }

        if (var.isOutput)
        {
            if (cntOuts >= outs.length)
                throw new ModelFormatException("extra output variable: " + var.name);

            outs[cntOuts++] = var;

            if (hashOuts.put(var.name, var) != null)
                throw new ModelFormatException("duplicate output name:" + var.name);
        }

        if (var.isConst)
            cntCons++;

        // The index from the VAR# line must lie in 0..Vars-1, and each slot may be filled only
        // once, so a read whose count reaches statVars leaves no null slot in vars.
        if (var.index < 0 || var.index >= vars.length)
            throw new ModelFormatException("invalid index of variable " + var.name);

        if (vars[var.index] != null)
            throw new ModelFormatException("duplicate variable index:" + var.index);
        
        vars[var.index] = var;
        // Names are not checked for uniqueness here; a later variable with the same name replaces
        // the earlier one in hashVars.
        hashVars.put(var.name, var);
        cntVars++;
    }

    /**
     * Writes the header in the STAT# and MODE# form that readHeader accepts, then each variable's
     * text in index order; it expects vars to hold statVars filled slots.
     */
    private void writeModel(PrintWriter writer)
    {
        writer.print("STAT#    ");
        writer.print(statNods);
        writer.print(" Nods,  ");
        writer.print(statVars);
        writer.print(" Vars,  ");
        writer.print(statGrps);
        writer.print(" Grps,  ");
        writer.print(statInps);
        writer.print(" Inps,  ");
        writer.print(statCons);
        writer.print(" Cons,  ");
        writer.print(statOuts);
        writer.print(" Outs\n\n");
        writer.println("MODE#    STRUCTURAL\n\n");
        
        for (int i = 0; i < statVars; i++)
            writer.println(vars[i].toString());
    }
    
    public File getModelFile() {
		return modelFile;
	}

	public void setModelFile(File modelFile) {
		this.modelFile = modelFile;
	}

	/**
	 * Counts declared in the STAT# header.
	 */
	protected int statNods;
    protected int statVars;
    protected int statGrps;
    protected int statInps;
    protected int statCons;
    protected int statOuts;

    /**
     * Counts of what was actually added while reading; readModel compares them with the declared
     * counts.
     */
    protected int cntNods;
    protected int cntVars;
    protected int cntGrps;
    protected int cntInps;
    protected int cntCons;
    protected int cntOuts;

    /**
     * vars is indexed by variable index; inps and outs hold the same objects in the order they
     * were read.
     */
    protected Variable[] vars;
    protected Variable[] inps;
    protected Variable[] outs;

    /**
     * Lookups by variable name, sized at about twice the declared count.
     */
    protected Hashtable hashVars;
    protected Hashtable hashInps;
    protected Hashtable hashOuts;
    
    private File modelFile;
}
