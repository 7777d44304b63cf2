/*
 * Command-line entry point that takes a design name and a mode, builds the .agm, .tst and .cp
 * paths for that design in the current working directory, and checks the first two files and the
 * mode. Only when all checks pass does it build a TestabilityImprovement and run
 * improveTestability; otherwise it prints the reason and the usage text.
 */
package testability;

import java.io.File;

public class TestabilityMain {
	
	private final static String AGM 			= ".agm";
	private final static String TST 			= ".tst";
	private final static String CP 				= ".cp";
	/**
	 * Exactly two arguments are expected: the design name, then the mode.
	 */
	private final static int 	ARGUMENTS		= 2;
	
	private String	fnameAGM;
	private String	fnameTST;
	private String	fnameCP;
	private String	workingDirectory;
	private String  design;
	
	public TestabilityMain(String[] args)
	{
		if(readCmdLineArguments(args))
		{			
			String mode = args[1];
			
			TestabilityImprovement testimpovement = new TestabilityImprovement(workingDirectory, design, fnameAGM, fnameTST, mode);
			
			// The .cp path is passed on without any existence check here.
			testimpovement.improveTestability(mode, fnameCP);			
		}
	}
	
	/**
	 * curTime is a start stamp from System.currentTimeMillis; e.g. 3725042 ms elapsed gives time
	 * 3725, milli 42, seconds 5, minutes 2, hours 1, so "1:2:5:42", with no zero padding.
	 */
	public static String getTime(long curTime)
	{
		long millitime = System.currentTimeMillis() - curTime;
		
		int time = (int)(millitime / 1000);
		int milli = (int)(millitime % 1000);
		int seconds = time % 60;
		int minutes = (time % 3600) / 60;
		int hours = time / 3600;
		
		return hours + ":" + minutes + ":" + seconds + ":" + milli;
	}
	
	public void getInstructions()
	{	
		System.out.println("Usage: <design> [mode] [faults]");
		System.out.println("-design\t\tname of AGM model file");		
		
		System.out.println("-mode       auto, manu, educ, rand");
		System.out.println("auto - " +
							"automatically calculates best nodes as CPs (Control Points)" +
							"(CPs are simulated one by one)");
		System.out.println("manu - " +
							"takes nodes as CPs from a .cp file which is manually generated" +
							" (CPs are simulated one by one)");
		System.out.println("educ - " +
							"educational, shows analytical info about the circuit in console, simulates simultaneously all nodes as CPs");
		System.out.println("rand# - simulates random nodes as CPs, where # - number of CPs");
		System.out.println("freq# - simulates nodes as CPs from .freq file, where # - sorted index of last node used as CP from .freq file");
	}
	
	public boolean readCmdLineArguments(String args[])
	{
		if(args.length != ARGUMENTS)
		{
			System.out.println("there are " + args.length + " arguments instead of " + ARGUMENTS + " arguments");
		} else
		{
		
			workingDirectory = System.getProperty("user.dir");
			design = new String(args[0]);
			// For design "c17" this yields <working dir>/c17.agm; all three paths share this
			// pattern.
			fnameAGM = new String(workingDirectory + File.separator + args[0] + AGM);
			fnameTST = new String(workingDirectory + File.separator + args[0] + TST);
			fnameCP = new String(workingDirectory + File.separator + args[0] + CP);
			
			// The || chain short-circuits, so a missing .agm stops the .tst and mode checks and
			// only one message is printed.
			if(!isFileExist(fnameAGM) || !isFileExist(fnameTST) || !TestabilityImprovement.isModeExist(args[1]))
			{
				
			} 
			else return true;			
		}


		getInstructions();
		
		return false;
	}
	
	private boolean isFileExist(String fname)
	{
		File file = new File(fname);
		if(!file.exists())			
		{
			System.out.println("File: " + fname + " doesn't exists");
			return false;
		}
		
		return true;		
	}

	
	public static void main(String[] args) {
		new TestabilityMain(args);
	}
}
