/*
 * Implements a plan step that checks the final result of a chosen device step and, when that
 * result is the opposite of the chosen condition, clears the results of a chosen target step and
 * the steps after it. updateTestStepParameters must be given the plan so that the Depends on and
 * Go to lists offer step names to pick. Steps are found by their toString text, so a step's
 * displayed name is also its lookup key. Each run ends by recording and persisting a PASSED or
 * FAILED result for this step.
 */
package com.telratec.st_caplink.testplan.teststeps.logic;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@XmlRootElement(name = "conditionalGoToStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "conditionalgotostep")
@PrimaryKeyJoinColumn(name = "step_id")
public class ConditionalGoToStep extends LogicStep
{
   @XmlTransient
   @Transient
   private final SimpleStringProperty testStatus;

   @XmlTransient
   @Transient
   private final DoubleProperty progressProperty;

   @XmlTransient
   @Transient
   AtomicBoolean isFinished = new AtomicBoolean(true);

   @XmlTransient
   @Transient
   AtomicBoolean isContOnConf = new AtomicBoolean(false);

   @XmlTransient
   @Transient
   private Thread testProgressThread;

   /**
    * The parameter names here must equal the literals used in the lookups below, which otherwise
    * get null. The two empty lists get their choices from updateTestStepParameters.
    */
   public ConditionalGoToStep()
   {
      super();
      testStatus = new SimpleStringProperty();
      progressProperty = new SimpleDoubleProperty();

      addToTestParameters(new DeviceTestParameterText("Name", ""));
      addToTestParameters(new DeviceTestParameterList("Depends on", new ArrayList<String>(), "", true));
      addToTestParameters(new DeviceTestParameterList("Condition", Arrays.asList("PASSED", "FAILED"), "PASSED", true));
      addToTestParameters(new DeviceTestParameterList("Go to", new ArrayList<String>(), "", true));
      addToTestParameters(new DeviceTestParameterBool("Repeat go to", false));
      addToTestParameters(new DeviceTestParameterBool("Delete previous Results", false));
   }

   /**
    * Depends on offers only device steps, matching the cast in startTest, and Go to offers every
    * step except conditional go-to steps. A null plan leaves both lists as they were.
    */
   public void updateTestStepParameters(TestPlan testPlan)
   {
      DeviceTestParameterList dependsOn = (DeviceTestParameterList) Iterables.tryFind(this.getTestParameters(),
            deviceParameter -> "Depends on".equals(deviceParameter.getParameterName())).orNull();
      DeviceTestParameterList gotoStep = (DeviceTestParameterList) Iterables.tryFind(this.getTestParameters(),
            deviceParameter -> "Go to".equals(deviceParameter.getParameterName())).orNull();

      if (testPlan == null)
      {
         return;
      }

      ArrayList<String> deviceTestSteps = new ArrayList<>();
      for (TestStep step : testPlan)
      {
         if (step instanceof DeviceTestStep)
         {
            deviceTestSteps.add(step.toString());
         }
      }
      dependsOn.setChooseableVals(deviceTestSteps);

      ArrayList<String> allotherSteps = new ArrayList<>();
      for (TestStep step : testPlan)
      {
         if (!(step instanceof ConditionalGoToStep))
         {
            allotherSteps.add(step.toString());
         }
      }
      gotoStep.setChooseableVals(allotherSteps);
   }

   @Override
   public SimpleStringProperty getTestStatus()
   {
      return testStatus;
   }

   @Override
   public void setTestStatus(String testStatus)
   {
      Platform.runLater(() -> this.testStatus.setValue(testStatus));
   }

   @Override
   public DoubleProperty getProgressProperty()
   {
      return progressProperty;
   }

   @Override
   public boolean startTest()
   {
      // Zero means no run ID yet; the ID drawn here is carried by the result saved at the end.
      if (getTestplan().getRunID() == 0)
      {
         getTestplan().setRunID(ST_Caplink.getTheDAOFactory().generateRunID());
      }
      try
      {
         DeviceTestParameterList dependsOn = (DeviceTestParameterList) Iterables.tryFind(this.getTestParameters(),
               deviceParameter -> "Depends on".equals(deviceParameter.getParameterName())).orNull();
         DeviceTestParameterList gotoStep = (DeviceTestParameterList) Iterables.tryFind(this.getTestParameters(),
               deviceParameter -> "Go to".equals(deviceParameter.getParameterName())).orNull();
         DeviceTestParameterList condition = (DeviceTestParameterList) Iterables.tryFind(this.getTestParameters(),
               deviceParameter -> "Condition".equals(deviceParameter.getParameterName())).orNull();
         // The first step whose toString equals the chosen name is taken. If Depends on matches
         // none, this is null and the next lines throw into the catch, which records FAILED.
         DeviceTestStep dependsOnStep = (DeviceTestStep) Iterables
               .tryFind(this.getTestplan(), testStep -> dependsOn.getChosenVal().equals(testStep.toString())).orNull();
         TestStep gotoStepStep = Iterables
               .tryFind(this.getTestplan(), testStep -> gotoStep.getChosenVal().equals(testStep.toString())).orNull();
         // The jump fires when the dependency's result differs from Condition: PASSED with a false
         // result, or FAILED with a true one. A dependency that has no final result yet makes this
         // line throw as well.
         if (condition.getChosenVal().equals("PASSED") && !dependsOnStep.getFinalTestResult().getResult())
         {
            resetAllStepsAfterAndGoTo(gotoStepStep);
         }
         else if (condition.getChosenVal().equals("FAILED") && dependsOnStep.getFinalTestResult().getResult())
         {
            resetAllStepsAfterAndGoTo(gotoStepStep);
         }
         try
         {
            Thread.sleep(1000);
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
      }
      catch (Exception e)
      {
         // Any missing parameter, step or result ends here: this step is recorded as FAILED and
         // startTest returns false.
         e.printStackTrace();
         setFinalTestResult(
               new FinalDeviceTestResults(false, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
         return false;
      }
      // Reached whether or not a jump happened; an interrupted sleep above is only printed.
      setFinalTestResult(
            new FinalDeviceTestResults(true, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
      return true;
   }

   /**
    * Only clears stored results, from the first position whose toString equals the target's to the
    * end of the plan, optionally deleting them through the DAO first. Steps before the target keep
    * theirs.
    */
   private void resetAllStepsAfterAndGoTo(TestStep goToStep)
   {
      DeviceTestParameterBool repeatGoTo = (DeviceTestParameterBool) Iterables.tryFind(this.getTestParameters(),
            deviceParameter -> "Repeat go to".equals(deviceParameter.getParameterName())).orNull();
      DeviceTestParameterBool deletePreviousResults = (DeviceTestParameterBool) Iterables.tryFind(
            this.getTestParameters(),
            deviceParameter -> "Delete previous Results".equals(deviceParameter.getParameterName())).orNull();
      for (int i = 0; i < this.getTestplan().size(); i++)
      {
         if (this.getTestplan().get(i).toString().equals(goToStep.toString())) // if step found
         {
            for (int j = i; j < this.getTestplan().size(); j++)
            {
               // With Repeat go to off, every conditional go-to step in that range, this one
               // included, keeps its result. With it on, they are cleared as well, and startTest
               // sets this step's result again right after.
               if (!repeatGoTo.isVal() && this.getTestplan().get(j) instanceof ConditionalGoToStep)
               {
                  // skip to next as not to run into the same loop
                  continue;
               }
               System.out.println("Resetting step: " + this.getTestplan().get(j).toString());
               // Deletion must come before clearing, since clearing drops the reference handed to
               // the DAO.
               if (deletePreviousResults.isVal())
               {
                  ST_Caplink.getTheDAOFactory().deleteTestResult(this.getTestplan().get(j).getFinalTestResult());
               }
               if (this.getTestplan().get(j).getFinalTestResult() != null)
               {
                  this.getTestplan().get(j).setFinalTestResult(null);
               }
            }
            // Stops at the first match, so of two steps with the same name the earlier one is the
            // target.
            break;
         }
      }
   }

   /**
    * The queued status update reads the argument, so it shows this result whenever it runs on the
    * FX thread.
    */
   @Override
   public void setFinalTestResult(FinalDeviceTestResults finalTestResult)
   {
      // A non-null result is linked to this step and saved as a new object. Because setTestStatus
      // queues its own FX update, the status changes two FX turns later. Null only clears the
      // field.
      if (null != finalTestResult)
      {
         Platform.runLater(() -> {
            this.setTestStatus((finalTestResult.getResult() ? "PASSED" : "FAILED"));
         });
         finalTestResult.setTestStep(this);
         this.finalTestResult = finalTestResult;

         ST_Caplink.getTheDAOFactory().createObject(finalTestResult);
      }
      else
      {
         this.finalTestResult = null;
      }
   }

   /**
    * This text is what the choice lists hold and what lookups compare. Name Retry gives Retry
    * [GoTo], and an empty or missing Name gives [Conditional GoTo], so unnamed go-to steps all
    * look the same.
    */
   @Override
   public String toString()
   {
      DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables
            .tryFind(this.getTestParameters(), deviceParameter -> "Name".equals(deviceParameter.getParameterName()))
            .orNull();
      String name = namePar != null ? namePar.getTextValue() : "";

      if (null == name || name.isEmpty())
      {
         return "[Conditional GoTo]";
      }
      else
      {
         return name + " [GoTo]";
      }
   }
}
