/*
 * Holds one graph of a BDD model as an array of nodes indexed by relative position, whose absolute
 * indexes run consecutively from startIndex. Graphs are built from node arrays, copied, or parsed
 * from a text header followed by one line per node. After resolveDependencies binds nodes to
 * variables, computeValue walks from node 0 along successors, marking visited nodes as passed, and
 * returns the value of the last node reached.
 */
package model.bdd;

import java.io.IOException;

import model.base.ModelException;
import model.base.ModelFormatException;
import model.base.ModelReader;

public class Graph
{
	protected int index, startIndex;
	protected Node[] nods;	// indexed by relative index

	/**
	 * Builds each node through Node(startIndex, i, node), placing the given nodes at relative
	 * index i under this start index; unlike the next constructor, no index check is made.
	 */
	public Graph(int index, int startIndex, Node[] nods)
	{
	 	if (index<0)
			throw new IllegalArgumentException("graph index is <0: "+index);
		if (startIndex<0)
			throw new IllegalArgumentException("graph start index is <0: "+startIndex);
	 	if (nods.length==0)
			throw new IllegalArgumentException("graph is empty");
	 	this.index=index;
		this.startIndex=startIndex;
	 	this.nods=new Node[nods.length];
		for (int i=0; i<nods.length; i++)
			this.nods[i]=new Node(startIndex, i, nods[i]);
	}
	
	public Graph(int index, Node[] nods) throws ModelFormatException
	{
	 	if (index<0)
			throw new ModelFormatException("graph index is <0: "+index);
	 	if (nods.length==0)
			throw new ModelFormatException("graph is empty");
	 	this.index=index;
		startIndex=nods[0].absIndex;
	 	this.nods=new Node[nods.length];
		for (int i=0; i<nods.length; i++)
		{
		 	// Node i must have relative index i and absolute index startIndex+i; with the first
		 	// node at 20, the third must be 22 with relative index 2.
		 	if (nods[i].absIndex!=i+startIndex
			 	|| nods[i].relIndex!=i)
				throw new ModelFormatException(
					"while creating graph from array of nods: node "+
					i+" indexes are incorrect");
			this.nods[i]=new Node(nods[i]);
		}
	}
	
	/**
	 * Expects a header such as "GRP# 3: BEG = 10, LEN = 4 -----": the text between '#' and ':' is
	 * the index, between ':' and ',' the start, and between ',' and '-' the count.
	 */
	public Graph(String header, ModelReader reader) throws ModelFormatException, IOException
	{
		// check if correct GRP# index: BEG = sdddd, LEN = dddd ----- have come
		if (!header.startsWith("GRP# "))
			throw new ModelFormatException("GRP# expected");
		header=header.trim();
		// parse first parameters of current line
		int iIndexStarts=header.indexOf('#')+1;
		int iIndexEnds=header.indexOf(':', iIndexStarts);
		int iComma=header.indexOf(',', iIndexEnds);
		int i=header.indexOf('-', iComma);
		if (iIndexStarts<0 || iIndexEnds<0 || iComma<0 || i<0)
			throw new ModelFormatException("invalid graph header");
		String tmp=header.substring(iIndexStarts, iIndexEnds).trim();
		try
		{
			index=Integer.parseInt(tmp);
			if (index<0)
				throw new NumberFormatException();
		}
		catch (NumberFormatException e)
		{
			throw new ModelFormatException("invalid graph index: "+tmp);
		}
		tmp=header.substring(iIndexEnds+1, iComma);
		startIndex=ModelReader.parseEquString("BEG", tmp, false);
		tmp=header.substring(iComma+1, i);
		int nodesCount=ModelReader.parseEquString("LEN", tmp, false);
		if (nodesCount<=0)
			throw new ModelFormatException("graph is empty");
		header=header.substring(i).trim();
		// creates graph of empty nodes
		nods=new Node[nodesCount];
		// reads non-empty nodes
		try
		{
			// Reads exactly nodesCount significant lines; nodes may come in any order of relative
			// index, and since each slot may be filled once, a full read fills every slot.
			for (i=0; i<nods.length; i++)
			{
				tmp=reader.readSignificantLine();
				if (tmp==null)
					throw new ModelFormatException("unexpected end of file");
				Node node=new Node(tmp);
				if (node.relIndex>=nodesCount)
					throw new ModelFormatException(
						"invalid relative index of node: "+node.relIndex);
				// check, whether this place is empty
				if (nods[node.relIndex]!=null)
					throw new ModelFormatException(
						"duplicate node, relative index: "+node.relIndex);
				// node absolute index must be in section [startIndex, startIndex+nodesCount)
				if (node.absIndex<startIndex
					||node.absIndex>=startIndex+nods.length)
					throw new ModelFormatException(
						"invalid absolute index of node: "+node.absIndex);
				nods[node.relIndex]=node;
			}
		}
		catch (ModelFormatException e)
		{
			// Prefixes the message with the line count i and the graph index; an unexpected end of
			// file is reported the same way.
			throw new ModelFormatException("error while processing node "+i+
				" of graph "+index+": "+e.getMessage());
		}
	}
	
	public Graph(Graph graph)
	{
	 	index=graph.index;
		startIndex=graph.startIndex;
	 	this.nods=new Node[graph.nods.length];
		for (int i=0; i<nods.length; i++)
			this.nods[i]=new Node(graph.nods[i]);
	}
	
	public int getIndex()
	{
	 	return index;
	}
	
	public int getStartIndex()
	{
	 	return startIndex;
	}
	
	/**
	 * Inclusive: a graph starting at 10 with 4 nodes ends at 13.
	 */
	public int getEndIndex()
	{
	 	return startIndex+nods.length-1;
	}
	
	public int getNodeCount()
	{
	 	return nods.length;
	}
	
	public int getNodeIndex(int i)
	{
	 	return nods[i].absIndex;
	}
	
	public String getNodeName(int i)
	{
	 	return nods[i].name;
	}
	
	public Node getNode(int i)
	{
	 	return nods[i];
	}
	
	public int getSuccessor1(int i)
	{
	 	return nods[i].successor1;
	}
	
	public int getSuccessor2(int i)
	{
	 	return nods[i].successor2;
	}
	
	public int getDependentIndex(int i)
	{
	 	return nods[i].varIndex;
	}
	
	public boolean isNodeInverted(int i)
	{
	 	return nods[i].isInverted;
	}
	
	/**
	 * Clears isPassed first, so afterwards the flags mark exactly the path taken for the current
	 * inputs, which FaultBDD.saveCriticalPath reads.
	 */
	public boolean computeValue() throws ModelException
	{
		// make all nodes unpassed
		for (int i=0; i<nods.length; i++)
			nods[i].isPassed=false;
		int nextNode=0;
		int currentNode;
		do
		{
			currentNode=nextNode;
			// Reaching a node twice means the successors form a cycle, so the walk stops with an
			// exception instead of looping.
			if (nods[currentNode].isPassed)
				throw new ModelException("endless loop, node: "+currentNode);
			// A next node of 0 ends the walk, so node 0 serves only as the entry and the final
			// currentNode is the terminal reached.
			nextNode=nods[currentNode].computeNextNode();
			nods[currentNode].isPassed=true;
		}
		while (nextNode!=0);
		// the value is taken from the last passed node
		return nods[currentNode].computeValue();
	}
	
	@Override
	public String toString()
	{
	 	String string="GRP#   "+index;
		string+=": BEG =   "+startIndex+", LEN =   "+nods.length+" -----\n";
		for (int i=0; i<nods.length; i++)
			string+=nods[i]+"\n";
		return string;
	}
	
	protected void resolveDependencies(Variable[] vars) throws ModelException
	{
	 	for (int i=0; i<nods.length; i++)
		{
			nods[i].resolveDependence(vars);
		}
	}
}
