/*
 * Implements a plan step that waits for a device-under-test ID and records it in the step's
 * result. startTest returns at once and leaves a background thread polling until
 * setIsFinished(true) is called; setDutID must be called before that, because the thread then
 * builds the result from the stored ID. The saved ID is Prefix, dutID and Suffix joined, written
 * both to the persisted result and to a Value parameter that getValue reads back. A cancel flag
 * that is set when the wait ends makes the result FAILED instead of PASSED.
 */
package com.telratec.st_caplink.testplan.teststeps.logic;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.shiro.SecurityUtils;

@XmlRootElement(name = "enterDUTId")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "enterdutidstep")
@PrimaryKeyJoinColumn(name = "step_id")
public class EnterDUTId extends LogicStep
{
   @XmlTransient
   @Transient
   private final SimpleStringProperty testStatus;

   @XmlTransient
   @Transient
   private final DoubleProperty progressProperty;

   @XmlTransient
   @Transient
   AtomicBoolean isFinished = new AtomicBoolean(false);

   @XmlTransient
   @Transient
   private Thread testProgressThread;

   /**
    * Held only in memory; the combined ID lives on in the result and the Value parameter instead.
    */
   @XmlTransient
   @Transient
   private String dutID;

   @XmlElement
   private int inputBeginning;
   
   @XmlElement
   private int inputEnding;

   public EnterDUTId()
   {
      super();
      testStatus = new SimpleStringProperty();
      progressProperty = new SimpleDoubleProperty();

      this.addToTestParameters(new DeviceTestParameterText("Name", ""));
      this.addToTestParameters(new DeviceTestParameterText("Prefix", ""));
      this.addToTestParameters(new DeviceTestParameterText("Suffix", ""));
      this.addToTestParameters(new DeviceTestParameterText("Valid input starts with", ""));
   }

   @Override
   public boolean startTest()
   {
      if (getTestplan().getRunID() == 0)
      {
         getTestplan().setRunID(ST_Caplink.getTheDAOFactory().generateRunID());
      }
      // The thread first clears any earlier cancel, then polls every 10 ms. It leaves the loop
      // only when isFinished is set, so a cancel also needs setIsFinished(true) to end the wait.
      Thread enterDUTIDThread = new Thread(() -> {
         isCanceled.set(false);
         try
         {
            Platform.runLater(() -> testStatus.set("Please enter DUT ID..."));
            while (!isFinished.get())
            {
               Thread.sleep(10);
            }
            Platform.runLater(() -> progressProperty.set(1.0));
            if (isCanceled.get())
            {
               // The user comes from the Shiro session attribute currentUser. If that attribute is
               // absent, toString throws, the catch only prints it, and no result is recorded.
               setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(),
                     SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));
            }
            else
            {
               setFinalTestResult(new FinalDeviceTestResults(true, getTestplan().getRunID(),
                     SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }

         // Flags and progress are reset after every run, even one that threw. Setting isFinished
         // back to false makes the next run wait anew.
         isFinished.set(false);
         isCanceled.set(false);
         Platform.runLater(() -> progressProperty.set(0.0));
      });
      // As a daemon, the waiting thread does not keep the JVM alive, and startTest reports true
      // before any ID exists.
      enterDUTIDThread.setDaemon(true);
      enterDUTIDThread.start();
      return true;
   }

   /**
    * A null result only clears the field. Any other result gets the combined ID, for example
    * Prefix SN-, dutID 0042 and Suffix -A give SN-0042-A, and is then persisted. If setDutID was
    * never called, the word null is placed between prefix and suffix.
    */
   @Override
   public void setFinalTestResult(FinalDeviceTestResults finalTestResult)
   {
      DeviceTestParameterText prefix = (DeviceTestParameterText) Iterables
            .tryFind(this.getTestParameters(), deviceParameter -> "Prefix".equals(deviceParameter.getParameterName()))
            .orNull();
      DeviceTestParameterText suffix = (DeviceTestParameterText) Iterables
            .tryFind(this.getTestParameters(), deviceParameter -> "Suffix".equals(deviceParameter.getParameterName()))
            .orNull();

      if (null == finalTestResult)
      {
         this.finalTestResult = null;
         return;
      }

      finalTestResult.setTestStep(this);
      String finalDutID = prefix.getTextValue() + dutID + suffix.getTextValue();
      finalTestResult.setDutID(finalDutID);
      this.finalTestResult = finalTestResult;
      ST_Caplink.getTheDAOFactory().createObject(finalTestResult);

      // Value is not created by the constructor: the first recorded result adds it, and later
      // results overwrite it.
      DeviceTestParameterText value = (DeviceTestParameterText) Iterables
            .tryFind(this.getTestParameters(), deviceParameter -> "Value".equals(deviceParameter.getParameterName()))
            .orNull();
      if (value == null)
      {
         this.addToTestParameters(new DeviceTestParameterText("Value", finalDutID));
      }
      else
      {
         value.setTextValue(finalDutID);
      }
   }

   @Override
   public void setTestStatus(String testStatus)
   {
      Platform.runLater(() -> this.testStatus.setValue(testStatus));
   }

   @Override
   public SimpleStringProperty getTestStatus()
   {
      return testStatus;
   }

   @Override
   public DoubleProperty getProgressProperty()
   {
      return progressProperty;
   }

   public void setDutID(String id)
   {
      this.dutID = id;
   }

   public String getDutID()
   {
      return this.dutID;
   }

   public void setIsFinished(boolean finished)
   {
      this.isFinished.set(finished);
   }

   /**
    * Until a non-null result has been recorded there is no Value parameter, so a call before that
    * throws a NullPointerException.
    */
   public String getValue()
   {
      DeviceTestParameterText val = (DeviceTestParameterText) Iterables
            .tryFind(this.getTestParameters(), deviceParameter -> "Value".equals(deviceParameter.getParameterName()))
            .orNull();
      return val.getTextValue();
   }

   @Override
   public String toString()
   {
      // Name Scan gives Scan [ID], and an empty or missing Name gives [Device under test ID].
      DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables
            .tryFind(this.getTestParameters(), deviceParameter -> "Name".equals(deviceParameter.getParameterName()))
            .orNull();
      String name = namePar != null ? namePar.getTextValue() : "";

      if (null == name || name.isEmpty())
      {
         return "[Device under test ID]";
      }
      else
      {
         return name + " [ID]";
      }
   }

   public int getInputBeginning()
   {
      return inputBeginning;
   }

   public void setInputBeginning(int inputBeginning)
   {
      this.inputBeginning = inputBeginning;
   }

   public int getInputEnding()
   {
      return inputEnding;
   }

   public void setInputEnding(int inputEnding)
   {
      this.inputEnding = inputEnding;
   }
}
