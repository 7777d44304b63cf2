package ixmerex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import model.base.ModelFormatException;
import model.bdd.BDDModel;

public class IxmeRexMain
{
	private static final String AGM = ".agm";
	private static final String TST = ".tst";
	private static final String FILE = "file";
	private static final String RANDOM = "rand";
	private static final int ARGUMENTS = 3;
	private static final String CP = ".cp";
	private String fnameAGM;
	private String fnameTST;
	private String fnameCP;
	private String workingDirectory;
	private int mfaults;
	private String design;

	/**
	 * The data is read and diagnosed only when the arguments are valid.
	 */
	public IxmeRexMain(String[] args)
	{
		//Read Command Line Arguments
		if (readCmdLineArguments(args)) {
			// in rand mode the faults to inject are drawn first
			if (mfaults > 0 && !writeRandomFaults()) {
				return;
			}
			ReadDataFromCPSIM data = new ReadDataFromCPSIM(design, workingDirectory, fnameAGM, fnameTST);
			data.readData(true);
			data.printout();

			IxmeRexModuleDiagnosis mfdiagnosis = new IxmeRexModuleDiagnosis(data.getFaultfreeFV(), data.getFaultyFV(), data.getInjectedIndex(),
				data.getInjectedType(), data.getOutputs(), data.getWoutNodesTable(), data.getWithNodesTable());
			mfdiagnosis.diagnose();
			System.out.println("Multiple Fault Diagnosis Completed");
		}
	}

	public static String getTime(long curTime)
	{
		// Formats the time elapsed since curTime as h:m:s:ms without zero padding. For example,
		// 3723004 ms gives 1:2:3:4.
		long millitime = System.currentTimeMillis() - curTime;
		int time = (int) (millitime / 1000);
		int milli = (int) (millitime % 1000);
		int seconds = time % 60;
		int minutes = (time % 3600) / 60;
		int hours = (time / 3600);
		return hours + ":" + minutes + ":" + seconds + ":" + milli;

	}

	public void  getInstructions()
	{
		System.out.println("Usage: <design> [mode] [faults]");
		System.out.println("-design\t\tname of AGM model file");
		System.out.println("-mode   \twhere multiple faults are taken from (" + FILE + ", " + RANDOM + ", ...)");
		System.out.println("-faults     number of multiple faults (1,2...100)");
	}

	/**
	 * Read command line arguments that user gave to applicaton.
	 *
	 * @param args Array of command line parameters
	 * @return whether arguments were set correctly
	 */
	public boolean readCmdLineArguments(String[] args)
	{
		if (args.length != ARGUMENTS) {
			System.out.println("there are " + args.length + " arguments instead of " + ARGUMENTS + " arguments");
		} else {
			// All files are looked up in the current working directory as the design name plus an
			// extension.
			workingDirectory = System.getProperty("user.dir");

			design = new String(args[0]);
			fnameAGM = new String(workingDirectory + File.separator + args[0] + AGM);
			fnameTST = new String(workingDirectory + File.separator + args[0] + TST);
			fnameCP = new String(workingDirectory + File.separator + args[0] + CP);

			// The .agm and .tst files must exist in every mode.
			if (isFileExist(fnameAGM) && isFileExist(fnameTST)) {
				if (args[1].equals(FILE)) {
					// In file mode the fault count argument is not parsed.
					return isFileExist(fnameCP);
				} else if (args[1].equals(RANDOM)) {
					// A non-numeric count throws NumberFormatException. Otherwise the count must
					// be between 1 and 100.
					mfaults = Integer.parseInt(args[2]);
					if ((mfaults > 0) && (mfaults <= 100)) {
						return true;
					}
				}
			}
		}

		// Wrong argument count, a missing file, an unknown mode or an out-of-range count all print
		// usage and return false.
		getInstructions();
		return false;
	}

	/**
	 * Writes mfaults faults to the .cp file, one "node type" line each: distinct nodes of the model
	 * drawn at random, each with the type 0 or 1 at random.
	 *
	 * @return whether the file was written
	 */
	private boolean writeRandomFaults()
	{
		try {
			int nodCount = new BDDModel(new File(fnameAGM)).getNodeCount();
			if (mfaults > nodCount) {
				System.out.println("Number of nodes(" + nodCount + ") is less than number of faults(" + mfaults + ")");
				return false;
			}
			ArrayList<Integer> nodes = new ArrayList<Integer>(nodCount);
			for (int i = 0; i < nodCount; i++) {
				nodes.add(i);
			}
			Collections.shuffle(nodes);
			Random random = new Random();
			PrintWriter writer = new PrintWriter(new FileWriter(fnameCP));
			for (int i = 0; i < mfaults; i++) {
				writer.println(nodes.get(i) + " " + random.nextInt(2));
			}
			writer.close();
		} catch (ModelFormatException e) {
			System.err.println("Cannot read data from file: " + fnameAGM);
			return false;
		} catch (IOException e) {
			System.err.println("Cannot write to file: " + fnameCP);
			return false;
		}

		return true;
	}

	/**
	 * Check if file name fname exist.
	 *
	 * @param fname file name to check
	 * @return wheter file exist
	 */
	private boolean isFileExist(String fname)
	{
		if (!new File(fname).exists()) {
			System.out.println("File: " + fname + " doesn't exists");
			return false;
		}

		return true;
	}

	public static void main(String[] args)
	{
		new IxmeRexMain(args);
	}
}
