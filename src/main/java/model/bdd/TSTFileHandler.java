package model.bdd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import misc.FormatReader;

import model.base.ModelException;
import model.base.TriStateVector;
import model.base.Vector;

/**
 * Считыватель тестов реализующий доступ к файлам тестов
 */
public class TSTFileHandler {
	/**
	 * Section headers are recognised by prefix (startsWith), and every reader looks for them only
	 * after the .VECTORS line.
	 */
	private static final String VECTORS = ".VECTORS";
	private static final String PATTERNS = ".PATTERNS";
	private static final String TABLE = ".TABLE";
	private static final String COVERAGE = ".COVERAGE";
	private static final String FAULTS = ".FAULTS";

	private File tstFile;

	public TSTFileHandler(File tstFile) {
		this.tstFile = tstFile;
	}

	/**
	 * <p>
	 * Чтение тестовых векторов
	 * <p>
	 * Читает секцию .PATTERNS и возвращает входные части тестовых векторов
	 * 
	 * @return массив тестовый векторов
	 * @throws IOException
	 *             при ошибках ввода-вывода либо отсутвии .PATTERNS секции
	 */

	public Vector[] readVectors() throws IOException {
		// .VECTORS must be the first significant line. Exactly that many lines are then read after
		// .PATTERNS: fewer lines throw, extra lines are ignored.
		FormatReader reader;
		String buffer = null; // считываемая строка
		int vectors_count; // кол-во векторов

		reader = new FormatReader(tstFile);
		try {
			// Прочтение кол-ва строк
			vectors_count = this.readVectorsCount(reader);
			// Пропускаем до паттернов
			this.skipTo(reader, PATTERNS);
			// Читаем сами паттерны
			Vector[] vector;
			vector = new Vector[vectors_count];
			TestVector test;
			for (int i = 0; i < vectors_count; i++) {
				buffer = reader.readSignificantLine();
				if (buffer == null) {
					throw new IOException("Unexpected end of file");
				}
				test = new TestVector(buffer);
				vector[i] = test.getInputVector();
			}
			reader.close();
			return vector;
		} catch (IOException exception) {
			throw exception; // проброс наверх
		} finally {
			reader.close();
		}
	}

	/**
	 * Чтение тестовых векторов .PATTERNS
	 * 
	 * @return массив тестовых векторов
	 * @throws IOException
	 */
	public TriStateVector[] readTriStateVectors() throws IOException {
		// This is the same procedure as readVectors, but each line is parsed as a tri-state
		// vector.
		FormatReader reader;
		String buffer = null; // считываемая строка
		int vectors_count; // кол-во векторов

		reader = new FormatReader(tstFile);
		try {
			// Прочтение кол-ва строк
			vectors_count = this.readVectorsCount(reader);
			// Пропускаем до паттернов
			this.skipTo(reader, PATTERNS);
			// Читаем сами паттерны

			TriStateVector[] vector;
			vector = new TriStateVector[vectors_count];
			TriStateTestVector test;

			for (int i = 0; i < vectors_count; i++) {
				buffer = reader.readSignificantLine();
				if (buffer == null) {
					throw new IOException("Unexpected end of file");
				}
				test = new TriStateTestVector(buffer);
				vector[i] = test.getTriStateInputVector();
			}
			reader.close();
			return vector;
		} catch (IOException exception) {
			throw exception; // проброс наверх
		} finally {
			reader.close();
		}
	}

	/**
	 * Чтение таблицы ошибок для каждого вектора Таблица соответствует секции
	 * .TABLE
	 * 
	 * @return массив таблиц покрываемый тестами
	 * @throws IOException
	 */
	public FaultVector[] readFaultTable() throws IOException {
		// Reads one fault vector per test from .TABLE, so the table must have at least as many
		// lines as the .VECTORS count.
		FormatReader reader;
		String buffer = null; // считываемая строка
		int vectors_count; // кол-во векторов

		reader = new FormatReader(tstFile);
		try {
			// Прочтение кол-ва строк
			vectors_count = this.readVectorsCount(reader);
			// Пропускаем до таблицы
			this.skipTo(reader, TABLE);
			// Чтение векторов неисправностей
			FaultVector[] faults;
			faults = new FaultVector[vectors_count];
			for (int i = 0; i < vectors_count; i++) {
				buffer = reader.readSignificantLine();
				if (buffer == null) {
					throw new IOException("Unexpected end of file");
				}
				faults[i] = new FaultVector(buffer);
			}
			reader.close();
			return faults;
		} catch (IOException exception) {
			throw exception; // проброс наверх
		} finally {
			reader.close();
		}
	}

	/**
	 * Возвращает FAULTS вектора
	 * 
	 * @return строка секции .FAULTS
	 */
	public String readFaults() throws IOException {
		// Only the first significant line after .FAULTS is returned.
		FormatReader reader = new FormatReader(tstFile);
		String buffer;
		try {
			this.skipTo(reader, FAULTS);
			buffer = reader.readSignificantLine();
			if (buffer == null) {
				throw new IOException("Unexpected end of file");
			}
			reader.close();
			return buffer;
		} catch (IOException exception) {
			throw exception; // проброс наверх
		} finally {
			reader.close();
		}
	}

	/**
	 * This consumes the first significant line, so any following skipTo starts searching after it.
	 */
	private int readVectorsCount(FormatReader reader) throws IOException {
		String buffer;
		buffer = reader.readSignificantLine();
		if (buffer != null && buffer.startsWith(VECTORS)) {
			try {
				// Skips the 8 characters of ".VECTORS" plus one separator: ".VECTORS 12" gives 12.
				return Integer.parseInt(buffer.substring(9).trim());
			} catch (NumberFormatException exception) {
				throw new IOException("Number of vectors is incorrect");
			}
		} else {
			throw new IOException(".VECTORS not found ");
		}
	}

	public int getVectorsCount() throws IOException {
		// Uses its own reader, so it can be called independently of the read methods.
		FormatReader reader = new FormatReader(tstFile);
		try {
			return this.readVectorsCount(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Пропуск до секции
	 * 
	 * @param reader
	 * @param statement
	 * @throws IOException
	 */
	private void skipTo(FormatReader reader, String statement) throws IOException {
		// Consumes lines up to and including the matching header, so the next read returns the
		// first line of that section. Missing sections throw.
		String buffer = null;
		do {
			buffer = reader.readSignificantLine();
			// Проверка на завершение файла
			if (buffer == null) {
				throw new IOException(statement + " not found ");
			}

		} while (!buffer.startsWith(statement));

	}

	/**
	 * Запись результатов моделирования тестов и неисправностей Если
	 * faultsDiagnostics == null то неисправности не пишутся
	 * 
	 * @param tstTests
	 * @param faultsDiagnostics
	 * @param faults
	 * @throws IOException
	 */
	public void writeResults(Vector tstTests[], FaultVector[] faultsDiagnostics, FaultVector faults) throws IOException {
		// Overwrites the file, writing the same section order the readers expect.
		PrintWriter file = new PrintWriter(new BufferedWriter(new FileWriter(this.tstFile)));

		file.println();
		file.println(VECTORS + " " + tstTests.length);
		file.println();
		file.println();
		file.println(PATTERNS);
		file.println();
		for (int i = 0; i < tstTests.length; i++) {
			file.print(tstTests[i].toString());
			if (i < tstTests.length - 1)
				file.println();
		}
		// Without diagnostics only .VECTORS and .PATTERNS are written. Otherwise faultsDiagnostics
		// must have at least tstTests.length entries.
		if (faultsDiagnostics == null) {
			file.close();
			return;
		}
		file.println();
		file.println();
		file.println(TABLE);
		file.println();
		for (int i = 0; i < tstTests.length; i++) {
			file.print(faultsDiagnostics[i].toString());
			if (i < tstTests.length - 1)
				file.println();
		}
		file.println();
		file.println();
		file.println(FAULTS);
		file.println();
		file.println(faults.toString());

		file.println();
		file.println(COVERAGE);
		// The coverage line reads "covered / (2 * faults.length()) = percent": coverage 15 of
		// length 10 gives "15 / 20 = ".
		file.println();
		// Секцию COVERAGE с расчетом покрытия
		// а)
		file.print(faults.getCoverage() + " / " + faults.length() * 2 + " = ");
		// б)
		DecimalFormat df = new DecimalFormat();
		// The decimal separator is forced to '.', and exactly six fraction digits are printed,
		// e.g. "75.000000 %".
		DecimalFormatSymbols decimalSep = new DecimalFormatSymbols();
		decimalSep.setDecimalSeparator('.');

		df.setMaximumFractionDigits(6);
		df.setMinimumFractionDigits(6);
		df.setDecimalFormatSymbols(decimalSep);
		file.println(df.format(faults.getPercent()) + " %");
		file.println();
		file.close();
	}

	/**
	 * @param tstTests
	 * @param model
	 * @param tstFile
	 * @throws IOException
	 */
	public static void writeVectorsToTSTSfile(Vector tstTests[], BDDModel model, File tstFile) throws IOException {
		// Unlike writeResults, this computes the fault table itself by simulating each test on the
		// model.
		PrintWriter file = new PrintWriter(new BufferedWriter(new FileWriter(tstFile)));

		file.println();
		file.println(VECTORS + " " + tstTests.length);
		file.println();
		file.println();
		file.println(PATTERNS);
		file.println();
		for (int i = 0; i < tstTests.length; i++) {
			file.print(tstTests[i].toString());
			if (i < tstTests.length - 1)
				file.println();
		}
		FaultVector faultDiagnosticsResult[] = new FaultVector[tstTests.length];

		FaultSimulator faultSimulator = new FaultSimulator(model);
		// Sized by the model's node count, this accumulates the union of all per-test fault
		// vectors; that union is what .FAULTS and .COVERAGE report.
		FaultVector faultVector = new FaultVector(model.getNodeCount());
		try {
			for (int i = 0; i < faultDiagnosticsResult.length; i++) {
				faultDiagnosticsResult[i] = faultSimulator.simulateFaults(tstTests[i]);
				faultVector.or(faultDiagnosticsResult[i]); // добавить текущий
															// диагностический
															// вектор к итоговому
			}
		} catch (ModelException exception) {
			// the file keeps the patterns, without a fault table
			file.close();
			throw new IOException("Fault simulation failed: " + exception.getMessage(), exception);
		}
		file.println();
		file.println();
		file.println(TABLE);
		file.println();
		for (int i = 0; i < tstTests.length; i++) {
			file.print(faultDiagnosticsResult[i].toString());
			if (i < tstTests.length - 1)
				file.println();
		}
		file.println();
		file.println();
		file.println(FAULTS);
		file.println();
		file.println(faultVector.toString());

		file.println();
		file.println(COVERAGE);
		file.println();
		// Секцию COVERAGE с расчетом покрытия
		// а)
		file.print(faultVector.getCoverage() + " / " + faultVector.length() * 2 + " = ");
		// б)
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols decimalSep = new DecimalFormatSymbols();
		decimalSep.setDecimalSeparator('.');

		df.setMaximumFractionDigits(6);
		df.setMinimumFractionDigits(6);
		df.setDecimalFormatSymbols(decimalSep);
		file.println(df.format(faultVector.getPercent()) + " %");
		file.println();
		file.close();
	}

	public String readCoverage() throws IOException {
		// Returns the line written after .COVERAGE, that is the "x / y = z %" line.
		FormatReader reader = new FormatReader(tstFile);
		String buffer;
		try {
			this.skipTo(reader, COVERAGE);
			buffer = reader.readSignificantLine();
			if (buffer == null) {
				throw new IOException("Unexpected end of file");
			}
			reader.close();
			return buffer;
		} catch (IOException exception) {
			throw exception; // проброс наверх
		} finally {
			reader.close();
		}
	}
}
