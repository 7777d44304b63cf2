package misc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.TemporaryFolder;

/**
 * A copy of examples/ in a temporary directory of each test, where a program runs as a user runs
 * it: its main in a forked java process on the built classes, with this directory as the working
 * directory.
 */
public class DesignDirectory extends TemporaryFolder {
	@Override
	protected void before() throws Throwable {
		super.before();
		for (File file : new File("examples").listFiles()) {
			Files.copy(file.toPath(), file(file.getName()).toPath());
		}
	}

	/**
	 * Links the stand-ins of the outside simulators into the directory, as the README does.
	 */
	public void linkSimulators() throws IOException {
		for (String name : new String[] {"npsimul", "cpsim"}) {
			Files.createSymbolicLink(file(name).toPath(), new File("stubs", name).getAbsoluteFile().toPath());
		}
	}

	/**
	 * Returns what the program printed, standard output and error together.
	 */
	public String run(String mainClass, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", new File("target/classes").getAbsolutePath(), mainClass));
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).directory(getRoot()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	public File file(String name) {
		return new File(getRoot(), name);
	}

	public String read(String name) throws IOException {
		return new String(Files.readAllBytes(file(name).toPath()));
	}

	public void write(String name, String text) throws IOException {
		Files.write(file(name).toPath(), text.getBytes());
	}
}
