/*
 * Shows, for a chosen time range, how many device test step results passed and failed per step,
 * and how many runs passed and failed per test plan, in a tree table. It also exports the shown
 * rows to XLSX or CSV. Each range handler clears the tree, shows a loading placeholder, takes a
 * new load number and fetches results on a background thread. The FX thread then handles an empty
 * list, or else hands a copy to a daemon thread running arrangeResultItems, which posts the
 * finished plan items back. initTable must run first, because it attaches the root and the cell
 * factories, and then it loads the current week.
 */
package com.telratec.st_caplink.gui.results.statistics;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.utils.StatisticsTableValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class StatisticsPresenter implements Presenter {

	public static final String SCENE_NAME = "StatisticsView";

	@FXML
	Button mainMenuBtn, btnExport;

	/**
	 * Hidden root whose children are the test plan rows; the same instance is kept across loads
	 * and only its children are swapped.
	 */
	TreeItem<StatisticsTableValue> root = new TreeItem<StatisticsTableValue>(new StatisticsTableValue());
	/**
	 * Read once, when the presenter is constructed, from the view registered under SCENE_NAME;
	 * every placeholder text comes from this bundle.
	 */
	ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

	@FXML
	private TreeTableView<StatisticsTableValue> treeTableView;
	@FXML
	private TreeTableColumn<StatisticsTableValue, String> colTeststep;
	@FXML
	private TreeTableColumn<StatisticsTableValue, String> colPass;
	@FXML
	private TreeTableColumn<StatisticsTableValue, String> colFail;

	/**
	 * Plan name to plan row; being a TreeMap, it yields the plans in ascending name order when the
	 * root is filled.
	 */
	private Map<String, TreeItem<StatisticsTableValue>> testPlanStatisticsMap = new TreeMap<String, TreeItem<StatisticsTableValue>>();
	/**
	 * Step id to step row, so every result of one step adds to a single row.
	 */
	private Map<Integer, TreeItem<StatisticsTableValue>> testStepStatisticsMap = new TreeMap<Integer, TreeItem<StatisticsTableValue>>();
	/**
	 * Run ids already counted toward their plan, mapped to whether the whole run passed; only the
	 * presence of a key is checked.
	 */
	private Map<Integer, Boolean> alreadyCountedRuns = new TreeMap<Integer, Boolean>();
	/**
	 * Counts the loads started, so an older load that ends last does not replace the newer rows.
	 */
	private final AtomicInteger loads = new AtomicInteger();

	@FXML
	public void initialize() {
		mainMenuBtn.setGraphic(new MDL2IconFont("\uE72B"));
		btnExport.setGraphic(new MDL2IconFont("\uE74E"));

		// Placeholder shown before the first load sets its own.
		HBox placeholderBox = new HBox();
		placeholderBox.setAlignment(Pos.CENTER);
		placeholderBox.setSpacing(5);
		placeholderBox.getChildren().add(new ProgressIndicator());
		placeholderBox.getChildren().add(new Label(translation.getString("loadingResults")));
		treeTableView.setPlaceholder(placeholderBox);

	}

	public void initTable() {
		// Reattaches the same root object, so calling initTable again keeps the tree wired and
		// simply starts a new load.
		treeTableView.setRoot(root);
		treeTableView.setShowRoot(false);

		// Each column reads a property from the StatisticsTableValue held by its row item.
		colTeststep.setCellValueFactory(cellData -> cellData.getValue().getValue().getNameProperty());
		colPass.setCellValueFactory(cellData -> cellData.getValue().getValue().getPassProperty());
		colFail.setCellValueFactory(cellData -> cellData.getValue().getValue().getFailProperty());

		// Opening the view starts with the current week's range.
		getWeeksResults();
	}

	@FXML
	private void getAllResults() {
		// Clears the old rows at once on the FX thread, so nothing from the previous range stays
		// visible while loading.
		root.getChildren().clear();
		treeTableView.setPlaceholder(getLoadingPlaceholder());
		// Taking a new number makes every earlier load stale: for example, if a week load holds 1
		// and this click gets 2, the week's arrangement finds 1 != 2 when it finishes and discards
		// its rows.
		int load = loads.incrementAndGet();

		Thread loadAllResultsThread = new Thread(() -> {
			// The DAO query runs off the FX thread so the window stays responsive while results
			// are read.
			List<FinalDeviceTestResults> resultsList = ST_Caplink.getTheDAOFactory().getTestResults();

			Platform.runLater(() -> {
				// An empty list ends the load here: a message replaces the spinner and no
				// arrangement thread is started.
				if (resultsList.size() == 0) {
					treeTableView.setPlaceholder(new Label(translation.getString("noResults")));
					return;
				}

				// The arrangement thread works on its own copy of the list.
				List<FinalDeviceTestResults> resultsListFinal = new ArrayList<FinalDeviceTestResults>(resultsList);

				// Arrangement runs on a further daemon thread, so the FX thread never waits for
				// the counting and the thread does not keep the JVM alive.
				Thread arrangeResultsThread = new Thread(() -> {
					arrangeResultItems(resultsListFinal, load);
				});
				arrangeResultsThread.setDaemon(true);
				arrangeResultsThread.start();
			});
		});
		loadAllResultsThread.start();
	}

	@FXML
	private void getTodaysResults() {
		root.getChildren().clear();
		treeTableView.setPlaceholder(getLoadingPlaceholder());
		int load = loads.incrementAndGet();

		Thread loadTodaysResultsThread = new Thread(() -> {
			LocalDate today = LocalDate.now();
			// Only results dated today are queried.
			List<FinalDeviceTestResults> resultsList = ST_Caplink.getTheDAOFactory().getTestResultsByDate(today);
			System.out.println("Statistic Results for Today: " + resultsList.size());

			Platform.runLater(() -> {
				if (resultsList.size() == 0) {
					treeTableView.setPlaceholder(new Label(translation.getString("noResultsToday")));
					return;
				}

				List<FinalDeviceTestResults> resultsListFinal = new ArrayList<FinalDeviceTestResults>(resultsList);

				Thread arrangeResultsThread = new Thread(() -> {
					arrangeResultItems(resultsListFinal, load);
				});
				arrangeResultsThread.setDaemon(true);
				arrangeResultsThread.start();
			});
		});
		loadTodaysResultsThread.start();
	}

	@FXML
	private void getWeeksResults() {
		root.getChildren().clear();
		treeTableView.setPlaceholder(getLoadingPlaceholder());
		int load = loads.incrementAndGet();

		Thread loadWeeksResultsThread = new Thread(() -> {
			LocalDate today = LocalDate.now();
			// previousOrSame gives the current Monday, or today if it is Monday. On a Wednesday,
			// DAYS.between is 2, so the loop queries Monday, Tuesday and Wednesday; on a Monday it
			// queries once.
			LocalDate startOfWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
			List<FinalDeviceTestResults> resultsList = new ArrayList<FinalDeviceTestResults>();
			for (int i = 0; i <= ChronoUnit.DAYS.between(startOfWeek, today); i++) {
				resultsList.addAll(ST_Caplink.getTheDAOFactory().getTestResultsByDate(startOfWeek.plusDays(i)));
			}
			System.out.println("Statistic Results for This Week: " + resultsList.size());

			Platform.runLater(() -> {
				if (resultsList.size() == 0) {
					treeTableView.setPlaceholder(new Label(translation.getString("noResultsThisWeek")));
					return;
				}

				List<FinalDeviceTestResults> resultsListFinal = new ArrayList<FinalDeviceTestResults>(resultsList);

				Thread arrangeResultsThread = new Thread(() -> {
					arrangeResultItems(resultsListFinal, load);
				});
				arrangeResultsThread.setDaemon(true);
				arrangeResultsThread.start();
			});
		});
		loadWeeksResultsThread.start();
	}

	@FXML
	private void getCurrentMonthResults() {
		root.getChildren().clear();
		treeTableView.setPlaceholder(getLoadingPlaceholder());
		int load = loads.incrementAndGet();

		Thread loadCurrentMonthResultsThread = new Thread(() -> {
			LocalDate today = LocalDate.now();
			// On the 1st, DAYS.between is 0 and the loop makes one query; on the 15th it makes 15,
			// one per day.
			LocalDate startOfMonth = today.withDayOfMonth(1);
			List<FinalDeviceTestResults> resultsList = new ArrayList<FinalDeviceTestResults>();
			for (int i = 0; i <= ChronoUnit.DAYS.between(startOfMonth, today); i++) {
				resultsList.addAll(ST_Caplink.getTheDAOFactory().getTestResultsByDate(startOfMonth.plusDays(i)));
			}
			System.out.println("Statistic Results for Current Month: " + resultsList.size());

			Platform.runLater(() -> {
				if (resultsList.size() == 0) {
					treeTableView.setPlaceholder(new Label(translation.getString("noResultsThisMonth")));
					return;
				}

				List<FinalDeviceTestResults> resultsListFinal = new ArrayList<FinalDeviceTestResults>(resultsList);

				Thread arrangeResultsThread = new Thread(() -> {
					arrangeResultItems(resultsListFinal, load);
				});
				arrangeResultsThread.setDaemon(true);
				arrangeResultsThread.start();
			});
		});
		loadCurrentMonthResultsThread.start();
	}

	/**
	 * Builds a fresh box on every call, because a JavaFX node can sit in only one parent at a
	 * time.
	 */
	private HBox getLoadingPlaceholder() {
		HBox placeholderBox = new HBox();
		placeholderBox.setAlignment(Pos.CENTER);
		placeholderBox.setSpacing(5);
		placeholderBox.getChildren().add(new ProgressIndicator());
		placeholderBox.getChildren().add(new Label(translation.getString("loadingResults")));
		return placeholderBox;
	}

	/**
	 * Runs on a background thread. It builds the items in a temporary list and hands them to the
	 * FX thread only at the end. Loads started one after another arrange in turn, and only the
	 * newest load's rows are shown.
	 */
	private synchronized void arrangeResultItems(List<FinalDeviceTestResults> resultsListFinal, int load) {
		// These maps are fields shared by every arrangement, so they are emptied first; without
		// this, counts from the previous range would add to the new ones.
		testPlanStatisticsMap.clear();
		testStepStatisticsMap.clear();
		alreadyCountedRuns.clear();
		// Rows are collected here, and the root is touched only inside the final runLater.
		List<TreeItem<StatisticsTableValue>> tempRootChildren = new ArrayList<TreeItem<StatisticsTableValue>>();

		System.out.println("No. of Results: " + resultsListFinal.size());

		// Keeps only results whose step is a DeviceTestStep that is not deleted and whose plan
		// name does not start with "[-]". The null check comes first, so the other conditions
		// never call methods on a missing step.
		List<FinalDeviceTestResults> filteredResults = resultsListFinal.stream().filter(result -> (result.getTestStep() != null) &&
				(result.getTestStep() instanceof DeviceTestStep) && !result.getTestStep().getTestplan().getTestplanname().startsWith("[-]") && !result.getTestStep().isDeleted()).collect(Collectors.toList());

		// Group results by runID
		Map<Integer, List<FinalDeviceTestResults>> resultsByRunID = filteredResults.stream()
				.collect(Collectors.groupingBy(FinalDeviceTestResults::getRunID));

		// Each result adds one pass or fail to its step row, while the plan row counts runs. For
		// example, run 7 with step A passed and step B failed adds a pass to A, a fail to B, and
		// one fail to the plan.
		for (FinalDeviceTestResults finalDeviceTestResults : filteredResults) {
			
			TestPlan testPlan = finalDeviceTestResults.getTestStep().getTestplan();
			TestStep testStep = finalDeviceTestResults.getTestStep();
			
			// Initialize the TestPlan
			if (!testPlanStatisticsMap.containsKey(testPlan.getTestplanname())) {
				StatisticsTableValue statisticsTableValue = new StatisticsTableValue(testPlan.getTestplanname());
				testPlanStatisticsMap.put(testPlan.getTestplanname(), new TreeItem<StatisticsTableValue>(statisticsTableValue));
			}
			TreeItem<StatisticsTableValue> testPlanTreeItem = testPlanStatisticsMap.get(testPlan.getTestplanname());
			
			// Initialize and Increment the TestStep
			if (!testStepStatisticsMap.containsKey(testStep.getStep_id())) {
				
				// A step row is named by the step's toString and is attached under the plan of the
				// first result seen for that step.
				StatisticsTableValue statisticsTableValue = new StatisticsTableValue(testStep.toString());
				if (finalDeviceTestResults.getResult()) {
					statisticsTableValue.incrementPass();
				} else {
					statisticsTableValue.incrementFail();
				}
				
				TreeItem<StatisticsTableValue> stepItem = new TreeItem<StatisticsTableValue>(statisticsTableValue);
				testStepStatisticsMap.put(testStep.getStep_id(), stepItem);
				testPlanTreeItem.getChildren().add(stepItem);
				
			} else {
				// Later results of a known step only bump its counters; the row already sits under
				// its plan.
				StatisticsTableValue statisticsTableValue = testStepStatisticsMap.get(testStep.getStep_id()).getValue();
				if (finalDeviceTestResults.getResult()) {
					statisticsTableValue.incrementPass();
				} else {
					statisticsTableValue.incrementFail();
				}
			}


			// Count each run once for its TestPlan: pass only if all steps of the run passed
			int currentRunID = finalDeviceTestResults.getRunID();
			// The first result seen from a run decides the verdict for the whole run. The run is
			// checked against resultsByRunID, which holds only filtered results, so excluded steps
			// cannot fail a run. The increment goes to the plan of that first result.
			if (!alreadyCountedRuns.containsKey(currentRunID)) {				
				List<FinalDeviceTestResults> allResultsForRun = resultsByRunID.get(currentRunID);
				// The list is never empty here, because it contains at least the current result.
				boolean allStepsPassedForRun = allResultsForRun.stream().allMatch(run -> run.getResult());
				alreadyCountedRuns.put(currentRunID, allStepsPassedForRun);
				if (allStepsPassedForRun) {
					testPlanTreeItem.getValue().incrementPass();
				} else {
					testPlanTreeItem.getValue().incrementFail();
				}
			}
		}

		System.out.println("All Runs counted: " + alreadyCountedRuns.size());

		// Iterating the TreeMap adds the plan rows in name order.
		for (Map.Entry<String, TreeItem<StatisticsTableValue>> entry : testPlanStatisticsMap.entrySet()) {
			tempRootChildren.add(entry.getValue());
		}

		Platform.runLater(() -> {
			// A newer load has started since this one began, so its rows are dropped.
			if (load != loads.get()) {
				return;
			}
			root.getChildren().clear();
			root.getChildren().addAll(tempRootChildren);
			// This "-" becomes visible only when the tree stays empty, for example when every
			// result was filtered out.
			treeTableView.setPlaceholder(new Label("-"));
		});
	}

	@FXML
	void export() {
		System.out.println("export");

		// Display a file save dialog
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter xlsxFilter = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
		FileChooser.ExtensionFilter csvFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().addAll(xlsxFilter, csvFilter);
		// Returns null when the dialog is cancelled; the dialog is owned by the table's window, so
		// the table must be in a scene.
		File saveFile = fileChooser.showSaveDialog(treeTableView.getScene().getWindow());
		if (saveFile == null) {
			return;
		}

		// The output format follows the filter chosen in the dialog, compared by identity, not the
		// extension typed in the file name.
		if (fileChooser.getSelectedExtensionFilter() == xlsxFilter) {
			saveToXLSX(saveFile);
		} else if (fileChooser.getSelectedExtensionFilter() == csvFilter) {
			saveToCSV(saveFile);
		}
	}

	/**
	 * Writes a header line, then each plan row followed by its step rows, with every field in
	 * double quotes and separated by commas.
	 */
	private void saveToCSV(File saveFile) {
		try {
			// create FileWriter object with file as parameter
			FileWriter csvWriter = new FileWriter(saveFile);

			// adding header to csv
			csvWriter.append("\"Testplan/Teststep\"");
			csvWriter.append(",");
			csvWriter.append("\"No. Pass\"");
			csvWriter.append(",");
			csvWriter.append("\"No. Fail\"");
			csvWriter.append("\n");

			// read all Data
			ArrayList<StatisticsTableValue> allRows = new ArrayList<StatisticsTableValue>();

			for (TreeItem<StatisticsTableValue> resultSet : treeTableView.getRoot().getChildren()) {
				allRows.add(resultSet.getValue());

				for (TreeItem<StatisticsTableValue> subResult : resultSet.getChildren()) {
					allRows.add(subResult.getValue());
					// indexOf finds the value just added and renames the step's own table value to
					// "plan/step". The on-screen row shows that name until the loop after writing
					// strips it again.
					allRows.get(allRows.indexOf(subResult.getValue())).setNameProperty(resultSet.getValue().getNameProperty().get() + "/"
							+ subResult.getValue().getNameProperty().get());
				}
			}

			// Write data at each cell of each row followed by comma
			for (int row = 0; row < allRows.size(); row++) {

				// Rows whose value is null are left out of the file.
				if (allRows.get(row) != null) {
					StatisticsTableValue tableValue = allRows.get(row);
					
					// adding data to csv
					csvWriter.append("\"" + tableValue.getNameProperty().get() + "\"");
					csvWriter.append(",");
					
					csvWriter.append("\"" + tableValue.getPassProperty().get() + "\"");
					csvWriter.append(",");
					
					csvWriter.append("\"" + tableValue.getFailProperty().get() + "\"");
					csvWriter.append("\n");
				}
			}

			// ending CSV creation
			csvWriter.flush();
			csvWriter.close();

			// After file saved drop the name of the testplan
			for (StatisticsTableValue val : allRows) {
				if (val != null) {
					if (val.getNameProperty().get().split("/").length == 2) {
						val.setNameProperty(val.getNameProperty().get().split("/")[1]);
					}
				}
			}

		} catch (Exception e) {
			// Failures are only printed; no message reaches the user.
			e.printStackTrace();
		}
	}

	/**
	 * Gathers the rows the same way as the CSV export, fills a map with the header at key 0 and
	 * data row r at key r + 1, then writes the map into a new sheet.
	 */
	private void saveToXLSX(File saveFile) {
		XSSFWorkbook book = new XSSFWorkbook();
		XSSFSheet sheet = book.createSheet();

		// read all Data
		ArrayList<StatisticsTableValue> allRows = new ArrayList<StatisticsTableValue>();

		for (TreeItem<StatisticsTableValue> resultSet : treeTableView.getRoot().getChildren()) {
			allRows.add(resultSet.getValue());

			for (TreeItem<StatisticsTableValue> subResult : resultSet.getChildren()) {
				allRows.add(subResult.getValue());
				allRows.get(allRows.indexOf(subResult.getValue())).setNameProperty(resultSet.getValue().getNameProperty().get() + "/"
						+ subResult.getValue().getNameProperty().get());
			}
		}

		// write data in a map
		Map<Integer, Object[]> newData = new HashMap<Integer, Object[]>();

		// add the header
		newData.put(0,
				new Object[] { "Testplan/Teststep", "No. Pass", "No. Fail" });

		// write data at each cell of each row
		for (int row = 0; row < allRows.size(); row++) {

			if (allRows.get(row) != null) {
				StatisticsTableValue tableValue = allRows.get(row);

				// Add Data
				Object[] data = new Object[3];
				data[0] = tableValue.getNameProperty().get();
				data[1] = tableValue.getPassProperty().get();
				data[2] = tableValue.getFailProperty().get();

				// A null row leaves a gap in the keys, but sheet rows are numbered by rownum, so
				// the sheet itself has no gap.
				newData.put(row + 1, data);
			}
		}

		// Sheet rows follow the map's key iteration order and take consecutive numbers from
		// rownum, whatever the key values.
		Set<Integer> newRows = newData.keySet();

		// On a sheet with no rows this can be negative; clamping puts the header in row 0.
		int rownum = sheet.getLastRowNum();
		if (rownum < 0) {
			rownum = 0;
		}

		for (Integer key : newRows) {
			Row row = sheet.createRow(rownum++);
			Object[] objArr = newData.get(key);
			int cellnum = 0;

			for (Object obj : objArr) {
				// Each cell's value is set by the object's runtime type; an object of any unlisted
				// type leaves its cell created but without a value.
				Cell cell = row.createCell(cellnum++);
				if (obj instanceof String)
					cell.setCellValue((String) obj);
				else if (obj instanceof Boolean)
					cell.setCellValue((Boolean) obj);
				else if (obj instanceof Date)
					cell.setCellValue((Date) obj);
				else if (obj instanceof Double)
					cell.setCellValue((Double) obj);
				else if (obj instanceof Integer)
					cell.setCellValue((Integer) obj);
				else if (obj == null) {
					cell.setCellValue("");
				}
			}
		}

		// save new File data
		try {
			FileOutputStream os = new FileOutputStream(saveFile);
			book.write(os);
			System.out.println("Writing on Excel file Finished ...");
			os.close();
			book.close();

			// After file saved drop the name of the test plan
			for (StatisticsTableValue val : allRows) {
				if (val != null) {
					if (val.getNameProperty().get().split("/").length == 2) {
						val.setNameProperty(val.getNameProperty().get().split("/")[1]);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	void mainMenuBtnClicked() {
		// Leaves the statistics view without touching the tree; a later initTable starts a fresh
		// load.
		SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
	}

}
