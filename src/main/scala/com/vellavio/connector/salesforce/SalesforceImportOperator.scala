/*
 * Imports a Salesforce object's rows into an HDFS delimited dataset, as an operator made of a
 * signature, a dialog node and a Spark runtime that share parameter keys. The dialog node collects
 * the table, credentials, optional filter and HDFS output settings, and, once the required fields
 * are filled, asks SalesforceQueryRunner for the object's filtered fields to publish an output
 * schema. At execution the runtime reads the same keys and clears or creates the output directory
 * before downloading. downloadTable then streams CSV readers to a callback that writes each to a
 * numbered part file. The returned fields become the dataset schema and its metadata is written
 * last.
 */
package com.vellavio.connector.salesforce

import java.io.OutputStreamWriter

import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.spark.utils.SparkMetadataWriter
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import com.opencsv.{CSVReader, CSVWriter}
import com.sforce.soap.partner.fault.ApiFault
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.fs.Path
import org.apache.log4j.{LogManager, Logger}

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark._
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager

class SalesforceImportOperatorSignature
  extends OperatorSignature[SalesforceImportGUINode, SalesforceImportRuntime] {

  /**
   * Declares the operator's display name, tools category and description text.
   */
  override def getMetadata: OperatorMetadata = {
    new OperatorMetadata(
      "Salesforce Import",
      OperatorCategories.TOOLS,
      Some("Example Vendor"),
      1,
      Some("https://docs.vendor.example/wiki/display/LABS/Salesforce+Import"),
      None,
      Some(
        "A <b>Tool Operator</b> which imports " +
          "the contents of a given table from a <i>Salesforce</i> account."),
      false
    )
  }
}

/**
 * Both the dialog and the runtime look parameters up by these keys, so each must stay equal to the
 * id given to its dialog box.
 */
object SalesforceImportOperatorConstants {
  val tableToImportKey = "tableToImport"
  val userNameKey = "userName"
  val passwordKey = "password"
  val securityTokenKey = "securityToken"
  val whereClauseKey = "whereClause"
}

class SalesforceImportGUINode extends OperatorGUINode[IONone, HdfsDelimitedTabularDataset] {

  import SalesforceImportOperatorConstants._

  private val logger: Logger = LogManager.getLogger(this.getClass)

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    operatorDialog.addDataSourceDropdownBox(
      "datasource",
      "Data Source",
      operatorDataSourceManager
    )
    // The ".+" pattern with the required flag makes an empty table name invalid; the same holds
    // for user name and password below.
    operatorDialog.addStringBox(
      tableToImportKey,
      "Table To Import",
      "",
      ".+",
      true
    )
    operatorDialog.addStringBox(
      userNameKey,
      "User Name",
      "",
      ".+",
      true
    )
    operatorDialog.addStringBox(
      passwordKey,
      "Password",
      "",
      ".+",
      true
    )
    // The ".*" pattern with required set to false lets the token be left empty.
    operatorDialog.addStringBox(
      securityTokenKey,
      "Security Token",
      "",
      ".*",
      false
    )
    operatorDialog.addStringBox(
      whereClauseKey,
      "WHERE clause",
      "",
      ".*",
      false
    )
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)
  }

  /**
   * Returns a passing status without setting a schema while table, user name or password is empty,
   * so a half-filled dialog is not shown as an error.
   */
  override protected def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                                  params: OperatorParameters,
                                                  operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    val tableToImport = params.getStringValue(tableToImportKey)
    val userName = params.getStringValue(userNameKey)
    val password = params.getStringValue(passwordKey)
    if (StringUtils.isNotEmpty(tableToImport) && StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
      val securityToken = params.getStringValue(securityTokenKey)
      try {
        // The security token is appended to the password to form the credential string, matching
        // the runtime's connection.
        val queryRunner = new SalesforceQueryRunner(userName, password + securityToken)
        val filteredFields = queryRunner.getFilteredFieldsForObject(tableToImport)
        val tabularSchema = SalesforceUtil.toTabularSchema(filteredFields)
        operatorSchemaManager.setOutputSchema(tabularSchema)
        OperatorStatus(true)
      } catch {
        // API faults report their own message; any other exception is logged with the table name
        // and reported by its toString.
        case apiFault: ApiFault => OperatorStatus(false, apiFault.getExceptionMessage)
        case ex: Exception =>
          logger.error(s"Failure to get field information for salesforce table: $tableToImport", ex)
          OperatorStatus(false, ex.toString)
      }
    } else {
      OperatorStatus(true)
    }
  }
}

class SalesforceImportRuntime extends SparkRuntime[IONone, HdfsDelimitedTabularDataset] {

  import SalesforceImportOperatorConstants._

  override def onExecution(context: SparkExecutionContext,
                           input: IONone,
                           params: OperatorParameters,
                           listener: OperatorListener): HdfsDelimitedTabularDataset = {
    val tableToImport = params.getStringValue(tableToImportKey)
    val userName = params.getStringValue(userNameKey)
    val password = params.getStringValue(passwordKey)
    val securityToken = params.getStringValue(securityTokenKey)
    val whereClauseParameter = params.getStringValue(whereClauseKey)
    // Null or whitespace-only input means no filter, e.g. "  " gives None.
    val whereClause: Option[String] = if (whereClauseParameter == null || whereClauseParameter.trim.isEmpty) {
      None
    } else {
      Some(whereClauseParameter)
    }
    val queryRunner = new SalesforceQueryRunner(userName, password + securityToken)
    val outputPath = HdfsParameterUtils.getOutputPath(params)
    // The directory is deleted before mkdir, so with overwrite on the part files start from an
    // empty directory.
    if (HdfsParameterUtils.getOverwriteParameterValue(params)) {
      context.deletePath(outputPath, true)
    }
    context.mkdir(outputPath)
    // Shared across every call of resultHandler, so parts are numbered part-0, part-1 and so on
    // without repeats.
    var index = 0
    // Called by downloadTable with the readers for the result. Each reader is written to a part of
    // its own.
    def resultHandler(csvInputs: Iterator[CSVReader]): Unit = {
      for (csvInput <- csvInputs) {
        // Write to hdfs.
        val fileName = "part-" + index
        val outputStream = context.createPath(new Path(outputPath, fileName).toString, true)
        val csvWriter = new CSVWriter(new OutputStreamWriter(outputStream, "UTF-8"))
        try {
          val lineIterator = csvInput.iterator()
          while (lineIterator.hasNext) {
            val line = lineIterator.next()
            // Newlines inside a cell become spaces so each record stays on one output line, e.g.
            // "a\nb" becomes "a b".
            val sanitized = line.map(cell => cell.replace('\n', ' '))
            csvWriter.writeNext(sanitized)
          }
          csvWriter.flush()
        } finally {
          csvWriter.close()
          csvInput.close()
        }
        // Advanced only after a part is fully written and closed.
        index += 1
      }
      //TODO: In principle we could add the different partitions in as table partitions.
    }

    // The schema comes from the fields downloadTable returns, not from the one the dialog computed
    // earlier.
    val fields = queryRunner.downloadTable(tableToImport, resultHandler, whereClause)
    val tabularSchema = SalesforceUtil.toTabularSchema(fields)

    //TODO use library objects for reading the written file
    val tsvAttributes = TSVAttributes.defaultCSV
    val addendum: Map[String, Object] = Map()
    // No extra attributes are attached to the dataset.
    val output = new HdfsDelimitedTabularDatasetDefault(outputPath, tabularSchema, tsvAttributes, addendum)

    // Write the result metadata.
    context.doHdfsAction(fs => SparkMetadataWriter.writeMetadataForDataset(output, fs))

    output
  }

  /**
   * Does nothing, so stopping does not interrupt a download in progress.
   */
  override def onStop(context: SparkExecutionContext,
                      listener: OperatorListener): Unit = {
  }

}
