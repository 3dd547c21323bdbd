/*
 * Backs the results screen: it loads stored test results through the DAO factory, groups them into
 * one tree row per test plan run with the step results beneath, and lets the user search, delete
 * and export them. initTable wires the columns and search controls and starts the first load. Each
 * search queries on a background thread and hands a copied list to another thread that builds the
 * tree, while the flag isSearching makes a new search wait for a running one. Table changes go
 * through Platform.runLater, and deletion and export work on the rows currently in the tree.
 */
package com.telratec.st_caplink.gui.results;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.testplan.teststeps.device.ChargeCapacitor;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.Discharge;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.SetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForDeviceEventStep;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.utils.ResultTableValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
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
import org.controlsfx.control.action.Action;

public class ResultsPresenter implements Presenter {

	public static final String SCENE_NAME = "ResultsView";

	@FXML
	private Button mainMenuBtn;
	@FXML
	private Button btnSearch;
	@FXML
	private TextField txtSearchField;
	@FXML
	private HBox searchBox;

	/**
	 * Not part of the FXML layout; the toggle listener puts it into searchBox in place of the text
	 * field when search by date is chosen.
	 */
	private final DatePicker datePicker = new DatePicker();
	/**
	 * Shared by the search threads: set while a search is querying and arranging rows, waited on
	 * in searchResults and cleared in arrangeResultItems.
	 */
	AtomicBoolean isSearching = new AtomicBoolean(false);

	@FXML
	RadioButton rdnBtnByID;
	@FXML
	RadioButton rdnBtnByDate;
	@FXML
	ToggleGroup tglGrpSearch;

	@FXML
	private TreeTableView<ResultTableValue> treeTableView;

	@FXML
	private TreeTableColumn<ResultTableValue, String> colTeststep;
	@FXML
	private TreeTableColumn<ResultTableValue, String> colTeststepResult;
	@FXML
	private TreeTableColumn<ResultTableValue, String> colTeststepDate;
	@FXML
	private TreeTableColumn<ResultTableValue, String> colTeststepRunID;
	@FXML
	private TreeTableColumn<ResultTableValue, String> colTeststepDUTID;
	@FXML
	private TreeTableColumn<ResultTableValue, String> colTeststepResultDisplay;
	@FXML
	private TreeTableColumn<ResultTableValue, String> colTeststepUserName;

	@FXML Button btnDelete;
	@FXML Button btnExport;
	

	/**
	 * Hidden root whose children are the per-run rows, each holding one child per step result; its
	 * own empty value is never shown.
	 */
	TreeItem<ResultTableValue> root = new TreeItem<ResultTableValue>(new ResultTableValue());
	ResourceBundle translation;

	/**
	 * Reads the resource bundle from the view registered under SCENE_NAME, so that view must
	 * already be known to the scene factory when this presenter is built; the bundle supplies the
	 * loading and delete confirmation texts.
	 */
	public ResultsPresenter() {
		translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();		
	}
	
	/**
	 * Runs after FXML injection and only sets icon glyphs on the four buttons.
	 */
	@FXML
	public void initialize() {
		mainMenuBtn.setGraphic(new MDL2IconFont("\ue72b"));
		btnSearch.setGraphic(new MDL2IconFont("\ue721"));
		btnDelete.setGraphic(new MDL2IconFont("\ue74d"));
		btnExport.setGraphic(new MDL2IconFont("\ue74e"));
	}

	/**
	 * Uses the injected controls, so it must be called after initialize; each column shows one
	 * property of the row's ResultTableValue.
	 */
	public void initTable() {

		treeTableView.setRoot(root);
		treeTableView.setShowRoot(false);
		
		colTeststep.setCellValueFactory(cellData -> {
			return cellData.getValue().getValue().getNameProperty();
		});
		colTeststepResult.setCellValueFactory(cellData -> {
			return cellData.getValue().getValue().getResultProperty();
		});
		colTeststepDate.setCellValueFactory(cellData -> {
			return cellData.getValue().getValue().getDate();
		});		
		colTeststepDUTID.setCellValueFactory(cellData -> {
			return cellData.getValue().getValue().getDUTID();
		});		
		colTeststepRunID.setCellValueFactory(cellData -> {
			return cellData.getValue().getValue().getRunID();
		});		
		colTeststepResultDisplay.setCellValueFactory(cellData -> {
			return cellData.getValue().getValue().getResultDisplay();
		});
		colTeststepUserName.setCellValueFactory(cellData -> {
			return cellData.getValue().getValue().getUserName();
		});
		
		// Multiple selection lets deleteResult remove several rows after one confirmation.
		treeTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		// Swaps the first slot of searchBox between the date picker and the text field, so only
		// the input for the selected mode is shown; the contains checks stop the same node being
		// added twice.
		tglGrpSearch.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
			if (newToggle.equals(rdnBtnByDate)) {
				searchBox.getChildren().remove(txtSearchField);				
				if(!searchBox.getChildren().contains(datePicker)) {
					searchBox.getChildren().add(0, datePicker);
				}
				datePicker.setPrefSize(400, 40);
				datePicker.getStyleClass().add("fontSizeBlack");
			} else {
				if (!searchBox.getChildren().contains(txtSearchField)) {
					if (!searchBox.getChildren().contains(txtSearchField)) {
						searchBox.getChildren().add(0, txtSearchField);
					}
					searchBox.getChildren().remove(datePicker);
				}
			}
		});

		// Each keystroke starts its own search thread, and the isSearching wait in searchResults
		// lines these threads up.
		txtSearchField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> new Thread(() -> searchResults(false)).start());

		// As for a text change, the search runs off the FX thread, so the window keeps responding.
		btnSearch.setOnAction(event -> new Thread(() -> searchResults(false)).start());

		// The first load runs on a daemon thread with initial set, so only getTestLastResults is
		// queried.
		Thread searchResultsThread = new Thread(() -> searchResults(true));
		searchResultsThread.setDaemon(true);
		searchResultsThread.start();

	}

	/**
	 * With initial true and no search input, only the latest results are fetched; later searches
	 * with no input fetch every result.
	 */
	private void searchResults(boolean initial) {
		// Shown in the table while it has no rows during loading, and replaced by a plain label
		// once arranging ends.
		HBox placeholderBox = new HBox();
		placeholderBox.setAlignment(Pos.CENTER);
		placeholderBox.setSpacing(5.0d);
		placeholderBox.getChildren().add(new ProgressIndicator());		
		placeholderBox.getChildren().add(new Label(translation.getString("loadingResults")));
		// Searches run on background threads, and the table is changed on the FX thread.
		Platform.runLater(() -> treeTableView.setPlaceholder(placeholderBox));
		
		// Waits for a running search to clear the flag, sleeping 1 ms per try for at most 1000
		// tries (at least about a second). After that it goes on whether or not the flag has
		// cleared. Check and set are one step, so two waiting searches cannot both go on.
		int timeout = 1000;
		while(!isSearching.compareAndSet(false, true) && timeout != 0) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			timeout--;
		}
		
		isSearching.set(true);
		List<FinalDeviceTestResults> resultsList;
		// A non-empty ID in ID mode wins, then a chosen date in date mode, then the initial or
		// full load; an empty field in ID mode or no date in date mode falls through to the full
		// load.
		if (!txtSearchField.getText().equals("") && tglGrpSearch.getSelectedToggle() == rdnBtnByID) {
			resultsList = ST_Caplink.getTheDAOFactory().getTestResultsByDutID(txtSearchField.getText());
		} else if (tglGrpSearch.getSelectedToggle() == rdnBtnByDate && datePicker.getValue() != null) {
			resultsList = ST_Caplink.getTheDAOFactory().getTestResultsByDate(datePicker.getValue());
		} else if(initial) {			
			resultsList = ST_Caplink.getTheDAOFactory().getTestLastResults();
		} else {
			resultsList = ST_Caplink.getTheDAOFactory().getTestResults();
			// A full load over 20000 results keeps only the last 10000: for 25000 results,
			// subList(15000, 25000) is used.
			if(resultsList.size() > 20000) {
				resultsList = resultsList.subList(resultsList.size()-10000, resultsList.size());
			}
		}

		// Copied because subList is a view on the DAO's list, so the arranging thread gets a list
		// of its own.
		List<FinalDeviceTestResults> resultsListFinal = new ArrayList<FinalDeviceTestResults>(resultsList);		

		// Arranging runs on another daemon thread, so this search thread ends here while
		// isSearching stays set until arranging is done.
		Thread arrangeResultsThread = new Thread(() -> arrangeResultItems(resultsListFinal));
		arrangeResultsThread.setDaemon(true);
		arrangeResultsThread.start();
	}

	/**
	 * Builds the tree in a local list off the FX thread and only then hands it to the table;
	 * results are grouped by test plan and run ID, and results of the listed step types are left
	 * out.
	 */
	private void arrangeResultItems(List<FinalDeviceTestResults> resultsList) {
		// The rows shown in the table are changed on the FX thread only.
		Platform.runLater(() -> root.getChildren().clear());
		ArrayList<TreeItem<ResultTableValue>> testPlanResults = new ArrayList<>();

		for (FinalDeviceTestResults res : resultsList) {

			// Used only as a search key to find an existing row for this test plan.
			ResultTableValue testPlanValue = new ResultTableValue(res.getTestStep().getTestplan());
			res.getTestStep().getTestplan().refresh();
			if ( !(res.getTestStep() instanceof SetRelaisMatrix || res.getTestStep() instanceof PauseStep ||
					res.getTestStep() instanceof SetRelaisMatrix || res.getTestStep() instanceof EnterDUTId ||
					res.getTestStep() instanceof Correction || res.getTestStep() instanceof RepeatTestPlan ||
					res.getTestStep() instanceof PrintLabelStep || res.getTestStep() instanceof WaitForDeviceEventStep ||
					res.getTestStep() instanceof ResetSorterStep || res.getTestStep() instanceof SetSorterStep ||
					res.getTestStep() instanceof Discharge || res.getTestStep() instanceof ChargeCapacitor ||
					res.getTestStep() instanceof ExportToTableFileStep || res.getTestStep() instanceof InstructionStep
					)) {
				// Linear search over the rows built so far; a row matches when its test plan value
				// is equal and its run ID is the same, so the same plan under another run ID gets
				// its own row.
				TreeItem<ResultTableValue> testplan = Iterables.tryFind(testPlanResults, candidate -> {
					return candidate.getValue().equals(testPlanValue) && candidate.getValue().getRunIDInt() == res.getRunID();
				}).orNull();

				// The first result of a run fixes the row's run ID, date, DUT ID and user name;
				// later results of that run don't change them.
				if (testplan == null) {
					testplan = new TreeItem<>(new ResultTableValue(res.getTestStep().getTestplan()));
					testplan.getValue().setRunID(res.getRunID());
					testplan.getValue().setDate(res.getTimestamp().toString());
					testplan.getValue().setDUTID(res.getDutID()); 
					testplan.getValue().setUserName(res.getUserName()); 
					testPlanResults.add(testplan);
				}
				testplan.getChildren().add(new TreeItem<>(new ResultTableValue(res)));
			}
		}

		// A run is marked failed when any of its step results is false; otherwise it keeps the
		// result it was built with.
		for (TreeItem<ResultTableValue> item : testPlanResults) {			
			for (TreeItem<ResultTableValue> subitem : item.getChildren()) {
				if(! subitem.getValue().getResult()) {
					item.getValue().setResultProperty(false);
				}
			}
		}

		// The rows and the placeholder change go through Platform.runLater so the control is
		// touched on the FX thread. The rows replace any that an overlapping search put there.
		Platform.runLater(() -> root.getChildren().setAll(testPlanResults));
		// Cleared on this thread before the queued FX updates have run, so the next search may
		// start before these rows appear.
		isSearching.set(false);
		Platform.runLater(()-> treeTableView.setPlaceholder(new Label("-")));
		
	}
	
	/**
	 * Asks for confirmation in a notification and deletes nothing until the ✓ action runs; the
	 * cancel action only hides the notification.
	 */
	@FXML private void deleteResult() {
		SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
		Platform.runLater(() -> {
			Action actionConfirm = new Action("✓", event -> {
				// The selection is copied first, since deleting items changes the live
				// selected-items list.
				ArrayList<TreeItem<ResultTableValue>> resultTableValueTreeItems = new ArrayList<TreeItem<ResultTableValue>>(treeTableView.getSelectionModel().getSelectedItems());
				if(resultTableValueTreeItems.size() > 1) {					
					for (TreeItem<ResultTableValue> resultTableValueTreeItem : resultTableValueTreeItems) {						
						deleteFromTable(resultTableValueTreeItem);
					}
				} else {
					// With one or no selection the single selected item is used; a null item is
					// ignored by deleteFromTable.
					deleteFromTable(treeTableView.getSelectionModel().getSelectedItem());
				}
				sceneFactorySingleton.hideNotification();} 
			);
			Action actionCancel = new Action("X", event -> sceneFactorySingleton.hideNotification());
			Action[] actions = { actionConfirm, actionCancel };
			sceneFactorySingleton.showConfirmationNotification(translation.getString("deleteSelectedResults") + " - " + translation.getString("deleteSelectedResultsConfirm"), actions);
		});
	}

	/**
	 * A leaf deletes its own stored result, and a run row deletes every step result under it. The
	 * table changes at once, while the store deletions run on another thread, so the table may
	 * change before the store does.
	 */
	private void deleteFromTable (TreeItem<ResultTableValue> resultTableValueTreeItem) {
		ArrayList<ResultTableValue> resultTableValues = new ArrayList<>();
		if(resultTableValueTreeItem == null || resultTableValueTreeItem.getChildren().isEmpty()) {
			if(resultTableValueTreeItem == null) {return;}
			resultTableValues.add(resultTableValueTreeItem.getValue());
		} else {
			for (TreeItem<ResultTableValue> subResult : resultTableValueTreeItem.getChildren()) {
				resultTableValues.add(subResult.getValue());
			}
		}
		
		// Each call makes its own pool for a single task; shutdown still lets that queued task
		// finish.
		ExecutorService executorService = Executors.newScheduledThreadPool(5);
		executorService.execute(() -> {
			for (ResultTableValue valToRemove : resultTableValues) {
				ST_Caplink.getTheDAOFactory().deleteTestResult(valToRemove);
			}
		});
		executorService.shutdown();
				
		// The item is removed both as a top-level row and as a child of every row, and runs left
		// empty are then dropped: deleting the only step of a run removes the run row too.
		treeTableView.getRoot().getChildren().remove(resultTableValueTreeItem);
		ArrayList<TreeItem<ResultTableValue>> emptyResultSets = new ArrayList<>();
		for (TreeItem<ResultTableValue> tempItem : treeTableView.getRoot().getChildren()) {
			tempItem.getChildren().remove(resultTableValueTreeItem);			
			if(tempItem.getChildren().isEmpty()) {
				emptyResultSets.add(tempItem);
			}
		}
		treeTableView.getRoot().getChildren().removeAll(emptyResultSets);
		treeTableView.refresh();
	}
	
	/**
	 * The format follows the chosen filter, not the typed file name, so a .csv name with the XLSX
	 * filter is still written as XLSX; cancelling the dialog writes nothing.
	 */
	@FXML public void save() throws IOException {		
		FileChooser fileChooser = new FileChooser();	
		
		
		FileChooser.ExtensionFilter xlsxFilter = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        FileChooser.ExtensionFilter csvFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().addAll(xlsxFilter,csvFilter);
		
		File saveFile = fileChooser.showSaveDialog(treeTableView.getScene().getWindow());
		if(saveFile==null) {return;}
		
		if (fileChooser.getSelectedExtensionFilter() == xlsxFilter) {
			saveToXLSX(saveFile);
		} else if (fileChooser.getSelectedExtensionFilter() == csvFilter) {
			saveToCSV(saveFile);
		}		
	}
	
	/**
	 * Writes one line per step result with every field in double quotes. Run rows are not written;
	 * their test plan name is carried to the step lines after them. Errors are only printed, and
	 * the file may be left partly written.
	 */
	private void saveToCSV(File saveFile) {
		try {
            FileWriter csvWriter = new FileWriter(saveFile);
            csvWriter.append("\"Testplan\"");
            csvWriter.append(",");
            csvWriter.append("\"Run ID\"");
            csvWriter.append(",");
            csvWriter.append("\"Teststep\"");
           	csvWriter.append(",");
           	csvWriter.append("\"Date\"");
           	csvWriter.append(",");
           	csvWriter.append("\"DUT ID\"");
          	csvWriter.append(",");
           	csvWriter.append("\"Result\"");
           	csvWriter.append(",");
           	csvWriter.append("\"Value\"");
            csvWriter.append("\n");
            ArrayList<ResultTableValue> allRows = new ArrayList<ResultTableValue>();          
            
            for (TreeItem<ResultTableValue> resultSet : treeTableView.getRoot().getChildren()) {
            	allRows.add(resultSet.getValue());
            	for (TreeItem<ResultTableValue> subResult : resultSet.getChildren()) {
            		allRows.add(subResult.getValue());
            	}
            }
            // Holds the name from the last run row; step rows before any run row get the empty
            // string.
            String tempTestPlanName = "";
            for (int row = 0; row < allRows.size(); row++) {
				if(allRows.get(row) != null) {
					ResultTableValue tableValue = allRows.get(row);
					
					if(tableValue.getTestPlan() != null) {
						tempTestPlanName = tableValue.getTestPlan().getTestplanname();
					} else {
						csvWriter.append("\"" + tempTestPlanName + "\"");
						csvWriter.append(",");
						csvWriter.append("\"" + tableValue.getRunIDInt() + "\"");
						csvWriter.append(",");
						csvWriter.append("\"" + tableValue.getNameProperty().get() + "\"");
						csvWriter.append(",");
						csvWriter.append("\"" + tableValue.getDate().get() + "\"");
						csvWriter.append(",");
						csvWriter.append("\"" + tableValue.getDUTID().get() + "\"");
						csvWriter.append(",");
						csvWriter.append("\"" + tableValue.getResultProperty().get() + "\"");
						csvWriter.append(",");
						// A missing result display becomes an empty quoted field.
						if(tableValue.getResultDisplay() != null) {
							csvWriter.append("\"" + tableValue.getResultDisplay().get() + "\"");
						} else {
							csvWriter.append("\"\"");
						}
						csvWriter.append("\n");
					}
				}
			}
            
            csvWriter.flush();
            csvWriter.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Builds the same rows as saveToCSV in an in-memory workbook, then writes it to the file in
	 * one go.
	 */
	private void saveToXLSX(File saveFile) {
		XSSFWorkbook book = new XSSFWorkbook();
		XSSFSheet sheet = book.createSheet();

		ArrayList<ResultTableValue> allRows = new ArrayList<ResultTableValue>();
		for (TreeItem<ResultTableValue> resultSet : treeTableView.getRoot().getChildren()) {
			allRows.add(resultSet.getValue());
			for (TreeItem<ResultTableValue> subResult : resultSet.getChildren()) {
				allRows.add(subResult.getValue());
			}
		}

		Map<Integer, Object[]> newData = new HashMap<Integer, Object[]>();
		newData.put(0, new Object[] { "Testplan", "Run ID", "Teststep", "Date", "DUT ID", "Result", "Value" });
		String tempTestPlanName = "";
		for (int row = 0; row < allRows.size(); row++) {
			if(allRows.get(row) != null) {
				ResultTableValue tableValue = allRows.get(row);
				// Ten slots for seven columns; slots 7 to 9 stay null and become empty cells.
				Object[] data = new Object[10];
				if(tableValue.getTestPlan() != null) {
					tempTestPlanName = tableValue.getTestPlan().getTestplanname();
				} else {
					data[0] = tempTestPlanName;
					data[2] = tableValue.getNameProperty().get();
					data[1] = tableValue.getRunIDInt();
					data[3] = tableValue.getDate().get();
					data[4] = tableValue.getDUTID().get();
					data[5] = tableValue.getResultProperty().get();
					data[6] = tableValue.getResultDisplay() != null ? tableValue.getResultDisplay().get() : "";
					// Keyed by list position plus one so the header at key 0 stays separate; run
					// rows add no key, so keys skip numbers, but sheet rows are numbered from
					// rownum without gaps.
					newData.put(row + 1, data);
				}
			}
		}
		
		Set<Integer> newRows = newData.keySet();
		// On a new sheet this may be negative, so it is clamped to 0 and the header lands in the
		// first row.
		int rownum = sheet.getLastRowNum();

		if (rownum < 0) {
			rownum = 0;
		}

		// Each value gets a cell typed by its Java class; null slots become empty strings, and
		// values of any other class leave the cell without a value.
		for (Integer key : newRows) {
			Row row = sheet.createRow(rownum++);
			Object[] objArr = newData.get(key);
			int cellnum = 0;
			for (Object obj : objArr) {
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
				else if (obj == null)
					cell.setCellValue("");
			}
		}

		// write the workbook in the file system
		try {
			// Write errors are only printed, and the file may then be left incomplete.
			FileOutputStream os = new FileOutputStream(saveFile);
			book.write(os);
			System.out.println("Writing on Excel file Finished ...");

			// close workbook
			os.close();
			book.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Switches the main view back to the main menu by its view name.
	 */
	@FXML void mainMenuBtnClicked() {
		SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
	}

}
