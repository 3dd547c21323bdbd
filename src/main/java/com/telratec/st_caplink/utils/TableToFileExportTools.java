/*
 * Appends one finished test plan run as a row to a CSV or XLSX table file, and writes a header row
 * of column names first when the file does not yet exist. createFile reads the export step's
 * parameters and finds the text steps that supply the file-name prefix and suffix. It then builds
 * the target path and hands off to saveToCSV or saveToXLSX. Both writers emit four fixed columns
 * (test plan, run ID, user, overall result) and then, per step, the names from getTestStepColoumns
 * and the values from getTestStepValues. Those two methods must keep the same filters and order so
 * that values line up under their headers. The two shared formatters are rebuilt by initFormatters
 * at the start of each createFile call, and value formatting depends on that.
 */
package com.telratec.st_caplink.utils;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.ChargeCapacitor;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.Discharge;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.SetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForDeviceEventStep;
import com.telratec.st_caplink.testplan.teststeps.device.utils.UnitUtils;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.LogicStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.measure.unit.Unit;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jscience.physics.amount.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableToFileExportTools {
    private static final transient Logger log = LoggerFactory.getLogger(TableToFileExportTools.class);
    /**
     * Shared by every export and set only by initFormatters, so it is null until createFile has
     * run at least once; "0.#####E0" keeps up to five fraction digits, e.g. 0.0000123 becomes
     * "1.23E-5".
     */
    private static DecimalFormat scientificFormat;
    /**
     * Plain form with up to five fraction digits, e.g. 3.1415926 becomes "3.14159", or "3,14159"
     * under a locale that uses a comma separator.
     */
    private static DecimalFormat decimalFormat;

    /**
     * Uses the application's locale, or the JVM default when none is set, so decimal separators in
     * the export follow the user's locale.
     */
    private static void initFormatters() {
        Locale currentLocale = ST_Caplink.getCurrentLocale();
        if (currentLocale == null) {
            currentLocale = Locale.getDefault();
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(currentLocale);
        scientificFormat = new DecimalFormat("0.#####E0", symbols);
        decimalFormat = new DecimalFormat("0.#####", symbols);
    }


    /**
     * Returns true once a write branch has run or been skipped, and false if anything throws,
     * including a missing "Export Path" parameter, which ends in a NullPointerException on the
     * cast result.
     */
    public static boolean createFile(ExportToTableFileStep exportToTableFileStep, TestPlan testPlan, int runID) {
        try {
            // Initialize formatters with current locale
            initFormatters();
            String path = ((DeviceTestParameterText) Iterables.tryFind(exportToTableFileStep.getTestParameters(), param -> "Export Path".equals(param.getParameterName())).orNull()).getTextValue();

            String fileName = "";
            String fileType = "";
            String suffixStepName = "";
            String prefixStepName = "";
            // Lookups run in order, so a failure keeps the values read before it and leaves the
            // later ones as empty strings; the catch then tries a parameter named "Prefix" as the
            // prefix source.
            try {
                fileName = ((DeviceTestParameterText) Iterables.tryFind(exportToTableFileStep.getTestParameters(), param -> "File Name".equals(param.getParameterName())).orNull()).getTextValue();
                fileType = ((DeviceTestParameterList) Iterables.tryFind(exportToTableFileStep.getTestParameters(), param -> "File Type".equals(param.getParameterName())).orNull()).getChosenVal();
                suffixStepName = ((DeviceTestParameterList) Iterables.tryFind(exportToTableFileStep.getTestParameters(), param -> "File Name Suffix".equals(param.getParameterName())).orNull()).getChosenVal();
                prefixStepName = ((DeviceTestParameterList) Iterables.tryFind(exportToTableFileStep.getTestParameters(), param -> "File Name Prefix".equals(param.getParameterName())).orNull()).getChosenVal();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    prefixStepName = ((DeviceTestParameterList) Iterables.tryFind(exportToTableFileStep.getTestParameters(), param -> "Prefix".equals(param.getParameterName())).orNull()).getChosenVal();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            }


            // Placeholders kept when no step in the plan has a matching name; the prefix lookup
            // below still reads their "Value" parameter.
            LogicStep textFieldStepPrefix = new TextFieldStep();
            LogicStep textFieldStepSuffix = new TextFieldStep();

            // Steps are matched by their toString text against the chosen names; when several
            // steps match, the last one in plan order wins.
            for (TestStep testStep : testPlan) {
                log.info(testStep.toString() + "=?" + prefixStepName);
                if (testStep instanceof TextFieldStep || testStep instanceof GeneratedTextFieldStep || testStep instanceof EnterDUTId) {
                    if (testStep.toString().equals(prefixStepName)) {
                        textFieldStepPrefix = (LogicStep) testStep;
                    }
                }
                if (testStep instanceof TextFieldStep || testStep instanceof GeneratedTextFieldStep || testStep instanceof EnterDUTId) {
                    if (testStep.toString().equals(suffixStepName)) {
                        textFieldStepSuffix = (LogicStep) testStep;
                    }
                }
            }

            // The suffix stays "-" when no suffix step name was chosen, and a "-" from either step
            // is treated as "no text" and cleared below.
            String prefix = ((DeviceTestParameterText) Iterables.tryFind(textFieldStepPrefix.getTestParameters(), param -> "Value".equals(param.getParameterName())).orNull()).getTextValue();
            String suffix = "-";

            if (!suffixStepName.equals("")) {
                suffix = ((DeviceTestParameterText) Iterables.tryFind(textFieldStepSuffix.getTestParameters(), param -> "Value".equals(param.getParameterName())).orNull()).getTextValue();
            }
            if (prefix.equals("-")) {
                prefix = "";
            }
            if (suffix.equals("-")) {
                suffix = "";
            }

            // With no file name, the export path is taken as a full file path. The prefix and
            // suffix wrap its last backslash-separated segment, e.g. "C:\out\res.csv" with prefix
            // "A" and empty suffix becomes "C:\out\Ares.csv".
            if (fileName.equals("")) {
                // A single backslash; Pattern.quote is needed because split takes a regex and a
                // bare backslash is a regex escape character.
                String slash = "" + "\\";
                String[] cutArray = path.split(Pattern.quote(slash));
                path = "";

                for (int i = 0; i < cutArray.length; i++) {
                    if (i == cutArray.length - 1) {
                        cutArray[i] = prefix + cutArray[i] + suffix;
                    }
                    path += cutArray[i];
                    if (i < cutArray.length - 1) {
                        path += "\\";
                    }
                }
                log.info("TableFile export path: " + path);
                // The extension of the rebuilt path picks the format; any other ending writes
                // nothing, yet the method still returns true.
                if (path.endsWith(".xlsx")) {
                    saveToXLSX(new File(path), testPlan);
                } else if (path.endsWith(".csv")) {
                    saveToCSV(new File(path), testPlan);
                }
            } else {
                // With a file name, the export path is a directory, and the "File Type" choice
                // adds the extension, e.g. "C:\out" + "Lot7" as XLSX gives "C:\out\Lot7.xlsx".
                path += "\\" + prefix + fileName + suffix;
                log.info("TableFile export path: " + path);
                if (fileType.equals("XLSX")) {
                    saveToXLSX(new File(path + ".xlsx"), testPlan);
                } else if (fileType.equals("CSV")) {
                    saveToCSV(new File(path + ".csv"), testPlan);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Collects a ResultTableValue from the final result of every step not in the excluded list, in
     * plan order.
     */
    @SuppressWarnings("Duplicates")
    private static List<ResultTableValue> getResultsOfTestPlan(TestPlan testPlan) {

        List<ResultTableValue> list = new ArrayList<>();
        for (TestStep testStep : testPlan) {
            if ((testStep instanceof SetRelaisMatrix) || (testStep instanceof PauseStep) || (testStep instanceof SetRelaisMatrix) || (testStep instanceof EnterDUTId) || (testStep instanceof Correction) || (testStep instanceof RepeatTestPlan) || (testStep instanceof PrintLabelStep) || (testStep instanceof WaitForDeviceEventStep) || (testStep instanceof ResetSorterStep) || (testStep instanceof SetSorterStep) || (testStep instanceof Discharge) || (testStep instanceof ChargeCapacitor) || (testStep instanceof ExportToTableFileStep)) {
                continue;
            }
            list.add(new ResultTableValue(testStep.getFinalTestResult()));
        }
        return list;
    }

    /**
     * A device step outside the exclusion list gets its limit, value and result columns, and a
     * text-like step gets one "_Value" column. Every other step adds no columns. EnterDUTId is
     * excluded from the device branch but caught by the text branch.
     */
    @SuppressWarnings("Duplicates")
    private static ArrayList<String> getTestStepColoumns(TestStep testStep) {
        ArrayList<String> list = new ArrayList<>();
        if (testStep instanceof DeviceTestStep && !((testStep instanceof SetRelaisMatrix) || (testStep instanceof PauseStep) || (testStep instanceof SetRelaisMatrix) || (testStep instanceof EnterDUTId) || (testStep instanceof Correction) || (testStep instanceof RepeatTestPlan) || (testStep instanceof PrintLabelStep) || (testStep instanceof WaitForDeviceEventStep) || (testStep instanceof ResetSorterStep) || (testStep instanceof SetSorterStep) || (testStep instanceof Discharge) || (testStep instanceof ChargeCapacitor) || (testStep instanceof ExportToTableFileStep))) {
            list = getDeviceStepColumns((DeviceTestStep) testStep);
        } else if (testStep instanceof TextFieldStep || testStep instanceof GeneratedTextFieldStep || testStep instanceof EnterDUTId) {
            list = new ArrayList<>(Arrays.asList(testStep + "_Value"));
        }
        return list;
    }


    /**
     * Column order is LowerLimit (if set), Value, UpperLimit (if set), Result, so a step yields
     * two to four columns. For example, "Cap1" with both limits gives Cap1_LowerLimit, Cap1_Value,
     * Cap1_UpperLimit, Cap1_Result.
     */
    private static ArrayList<String> getDeviceStepColumns(DeviceTestStep deviceTestStep) {
        ArrayList<String> list = new ArrayList<>();
        String testName = deviceTestStep.toString();
        if (deviceTestStep.getLowerLimit() != null) {
            list.add(testName + "_LowerLimit");
        }
        list.add(testName + "_Value");
        if (deviceTestStep.getUpperLimit() != null) {
            list.add(testName + "_UpperLimit");
        }
        list.add(testName + "_Result");
        return list;
    }

    /**
     * Uses the same filters and the same order as getTestStepColoumns, so each value lands under
     * its header.
     */
    @SuppressWarnings("Duplicates")
    private static ArrayList<String> getTestStepValues(TestStep testStep) {
        ArrayList<String> list = new ArrayList<>();
        if (testStep instanceof DeviceTestStep && !((testStep instanceof SetRelaisMatrix) || (testStep instanceof PauseStep) || (testStep instanceof SetRelaisMatrix) || (testStep instanceof EnterDUTId) || (testStep instanceof Correction) || (testStep instanceof RepeatTestPlan) || (testStep instanceof PrintLabelStep) || (testStep instanceof WaitForDeviceEventStep) || (testStep instanceof ResetSorterStep) || (testStep instanceof SetSorterStep) || (testStep instanceof Discharge) || (testStep instanceof ChargeCapacitor) || (testStep instanceof ExportToTableFileStep))) {
            DeviceTestStep deviceTestStep = (DeviceTestStep) testStep;
            FinalDeviceTestResults finalDeviceTestResults = deviceTestStep.getFinalTestResult();
            // A step with no result yet still fills as many cells as it has columns, with "N/A",
            // so later steps do not shift left.
            if (finalDeviceTestResults == null) {
                ArrayList<String> temp = new ArrayList<>();
                int nbrValues = getDeviceStepColumns(deviceTestStep).size();
                for (int i = 0; i < nbrValues; ++i) {
                    temp.add("N/A");
                }
                return temp;
            }
            Unit currentBaseUnit = ((DeviceTestStep) testStep).getVal1BaseUnit();

            // The evaluation mode picks which measured value is exported: "MIN" or "LAST", and any
            // other mode falls back to the maximum.
            double val = finalDeviceTestResults.getMeasuredMaxVal();
            if (finalDeviceTestResults.getEvaluationMode().equals("MIN")) {
                val = finalDeviceTestResults.getMeasuredMinVal();
            } else if (finalDeviceTestResults.getEvaluationMode().equals("LAST")) {
                val = finalDeviceTestResults.getMeasuredLastVal();
            }
            // This parse only logs the amount; the conversion used for output is repeated below.
            if (finalDeviceTestResults.getUnitStr() != null && !finalDeviceTestResults.getUnitStr().equals("")) {
                Amount amount = Amount.valueOf(val + finalDeviceTestResults.getUnitStr());
                log.info("Amount: " + String.valueOf(amount));
            }
            // Without a unit string the raw value is formatted as is. With one, the value and unit
            // text are parsed together into a JScience Amount, converted to the step's base unit
            // and then formatted in scientific form.
            String measVal = scientificFormat.format(val);
            if (finalDeviceTestResults.getUnitStr() != null && !finalDeviceTestResults.getUnitStr().equals("")) {
                Amount amount = Amount.valueOf(val + finalDeviceTestResults.getUnitStr());
                double d = amount.doubleValue(currentBaseUnit);
                measVal = scientificFormat.format(d);
            }
            // The exponent of the scientific string decides the sub-unit, via UnitUtils. When none
            // is found, the unconverted value is printed in plain decimal with an empty unit,
            // leaving a trailing space, e.g. "3.3 ".
            int exp = UnitUtils.getExpFromDoubleString(measVal);
            Unit subUnit = UnitUtils.getSubUnit(currentBaseUnit, exp);
            String cleanedValue = subUnit != null ? decimalFormat.format(UnitUtils.getSubUnitVal(measVal)) : decimalFormat.format(val);
            // The omega sign is spelled "Ohm" in the export.
            String cleanAmount = cleanedValue + " " + (subUnit != null ? subUnit.toString().replace("\u03a9", "Ohm") : "");
            // Limits show their set value at resolution, in their own set unit, not in the
            // measured value's sub-unit.
            if (deviceTestStep.getLowerLimit() != null) {
                Unit unit = deviceTestStep.getLowerLimit().getSetUnit();
                String unitString = unit != null ? unit.toString().replace("\u03a9", "Ohm") : "";
                list.add(decimalFormat.format(deviceTestStep.getLowerLimit().getSetValResolution()) + " " + unitString);
            }
            // Falls back to the step's other result text when the formatted amount is blank.
            list.add(cleanAmount == null || cleanAmount.trim().isEmpty() ? finalDeviceTestResults.getOtherResult() : cleanAmount);
            if (deviceTestStep.getUpperLimit() != null) {
                Unit unit = deviceTestStep.getUpperLimit().getSetUnit();
                String unitString = unit != null ? unit.toString().replace("\u03a9", "Ohm") : "";
                list.add(decimalFormat.format(deviceTestStep.getUpperLimit().getSetValResolution()) + " " + unitString);
            }
            list.add(finalDeviceTestResults.getResult() ? "PASSED" : "FAILED");
        } else if (testStep instanceof TextFieldStep || testStep instanceof GeneratedTextFieldStep || testStep instanceof EnterDUTId) {
            // Text-like steps contribute only their "Value" text, so a step without that parameter
            // throws and createFile returns false.
            list.add(((DeviceTestParameterText) Iterables.tryFind(testStep.getTestParameters(), param -> "Value".equals(param.getParameterName())).orNull()).getTextValue());
        }
        return list;
    }

    /**
     * Opens in append mode, so every call adds one data row and earlier runs are kept.
     */
    private static void saveToCSV(File f, TestPlan testPlan) throws Exception {

        // Checked before the stream is opened, because opening it creates the file, which would
        // otherwise hide the need for a header.
        Boolean isExported = f.exists();

        OutputStreamWriter csvWriter = new OutputStreamWriter(
                new FileOutputStream(f, true), StandardCharsets.UTF_8);

        // The header is written only for a new file, so rows appended later line up only if the
        // plan's steps and their columns have not changed since.
        if (isExported == false) {
            csvWriter.append("\"" + "Testplan" + "\"");
            csvWriter.append(",");
            csvWriter.append("\"" + "Run_ID" + "\"");
            csvWriter.append(",");
            csvWriter.append("\"" + "User" + "\"");
            csvWriter.append(",");
            csvWriter.append("\"" + "Overall_Result" + "\"");
            csvWriter.append(",");
            for (TestStep testStep : testPlan) {
                ArrayList<String> list = getTestStepColoumns(testStep);
                for (String value : list) {
                    csvWriter.append("\"" + value + "\"");
                    // no separator after the last column of the last step
                    if (testPlan.indexOf(testStep) == testPlan.size() - 1 && (list.size() <= 1 || list.indexOf(value) == list.size() - 1)) {
                        continue;
                    }
                    csvWriter.append(",");
                }
                // The header line ends after the last step, whether or not that step had columns.
                if (testPlan.indexOf(testStep) == testPlan.size() - 1) {
                    csvWriter.append("\n");
                }
            }
        }

        // The data row mirrors the header: four fixed fields, then each step's values, with the
        // separator left off after the final value.
        String tempTestPlanName = testPlan.getTestplanname();

        csvWriter.append("\"" + tempTestPlanName + "\"");
        csvWriter.append(",");
        csvWriter.append("\"" + testPlan.getRunID() + "\"");
        csvWriter.append(",");
        csvWriter.append("\"" + ST_Caplink.getCurrentUser() + "\"");
        csvWriter.append(",");
        csvWriter.append("\"" + (getFinalTestResult(testPlan) ? "PASSED" : "FAILED") + "\"");
        csvWriter.append(",");

        for (TestStep testStep : testPlan) {
            ArrayList<String> list = getTestStepValues(testStep);
            for (String value : list) {
                csvWriter.append("\"" + value + "\"");
                if (testPlan.indexOf(testStep) == testPlan.size() - 1 && (list.size() <= 1 || list.indexOf(value) == list.size() - 1)) {
                    continue;
                }
                csvWriter.append(",");
            }
            // Only the last step ends the line, so each run is one CSV line.
            if (testPlan.indexOf(testStep) != testPlan.size() - 1) continue;
            csvWriter.append("\n");
        }
        csvWriter.flush();
        csvWriter.close();

    }

    /**
     * Loads the existing workbook and its first sheet, or starts a new one, then adds one data row
     * below the last used row.
     */
    private static void saveToXLSX(File f, TestPlan testPlan) throws Exception {

        XSSFWorkbook book;
        XSSFSheet sheet;

        if (!f.exists()) {
            book = new XSSFWorkbook();
            sheet = book.createSheet();
        } else {
            book = new XSSFWorkbook(f);
            sheet = book.getSheetAt(0);
        }


        // A header font and style are created on every call, even when no header row is written.
        Font headerFont = book.createFont();
        headerFont.setBold(true);
        headerFont.setColor(IndexedColors.WHITE.getIndex());

        // Create a CellStyle with the font
        CellStyle headerCellStyle = book.createCellStyle();
        headerCellStyle.setFillForegroundColor(IndexedColors.BLUE.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerCellStyle.setFont(headerFont);


        // The new row goes just after the last used row, e.g. a sheet with a header at row 0 and
        // two runs in rows 1 and 2 gets the new run at row 3; the guard keeps the index at zero or
        // above.
        int rownum = sheet.getLastRowNum() + 1;
        if (rownum < 0) rownum = 0;

        Cell cell;

        Row row;


        // The file has not been written yet in this call, so this gives the same answer as the
        // earlier check and the header goes only into a fresh workbook.
        if (!f.exists()) {
            row = sheet.createRow(rownum++);
            int cellnum = 0;

            cell = row.createCell(cellnum++);
            cell.setCellValue("Testplan");
            cell.setCellStyle(headerCellStyle);

            cell = row.createCell(cellnum++);
            cell.setCellValue("Run_ID");
            cell.setCellStyle(headerCellStyle);

            cell = row.createCell(cellnum++);
            cell.setCellValue("User");
            cell.setCellStyle(headerCellStyle);

            cell = row.createCell(cellnum++);
            cell.setCellValue("Overall_Result");
            cell.setCellStyle(headerCellStyle);

            // Step columns start after the four fixed columns, at index 4.
            cellnum = 4;
            for (TestStep testStep : testPlan) {
                ArrayList<String> list = getTestStepColoumns(testStep);

                for (String value : list) {
                    cell = row.createCell(cellnum++);
                    cell.setCellValue(value);
                    cell.setCellStyle(headerCellStyle);
                }
            }
        }

        // Uses rownum as left by the header branch, so in a new file the data row follows the
        // header.
        row = sheet.createRow(rownum);
        int cellnum = 0;
        String tempTestPlanName = testPlan.getTestplanname();

        row.createCell(cellnum++).setCellValue(tempTestPlanName);
        row.createCell(cellnum++).setCellValue(testPlan.getRunID());
        row.createCell(cellnum++).setCellValue(ST_Caplink.getCurrentUser());
        row.createCell(cellnum++).setCellValue(getFinalTestResult(testPlan) ? "PASSED" : "FAILED");

        // Values start at the same index as the step headers; alignment relies on
        // getTestStepValues producing as many entries as getTestStepColoumns did for each step.
        cellnum = 4;
        for (TestStep testStep : testPlan) {
            ArrayList<String> list = getTestStepValues(testStep);
            for (String value : list) {

                row.createCell(cellnum++).setCellValue(value);
            }
        }

        // The whole workbook, with the new row, is written to the file's output stream.
        FileOutputStream os = new FileOutputStream(f, true);
        book.write(os);
        os.close();
        book.close();
    }

    /**
     * A step counts as failed only when it has a result whose flag is false. Steps with no result
     * count as passing, and an empty plan passes.
     */
    private static boolean getFinalTestResult(TestPlan testPlan) {
        for (TestStep testStep : testPlan) {
            if (testStep.getFinalTestResult() == null || testStep.getFinalTestResult().getResult()) continue;
            return false;
        }
        return true;
    }

}
