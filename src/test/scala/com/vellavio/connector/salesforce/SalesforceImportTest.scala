package com.vellavio.connector.salesforce

import java.io.File
import java.nio.file.Files

import scala.collection.JavaConverters._

import com.opencsv.CSVReader
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.IONone
import com.vellavio.plugin.core.spark.SparkExecutionContext
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import stubs.salesforce.SalesforceServer

object SalesforceImportTest {
  var server: SalesforceServer = _

  @BeforeClass def start(): Unit = {
    // rowsPerResult = 2 makes the server split a query's rows into results of at most two rows, so
    // the five expected Account rows come back as 2, 2 and 1; importWritesRowsAndMetadata expects
    // three part files from that.
    server = new SalesforceServer(new File("stubs/salesforce"), rowsPerResult = 2)
    System.setProperty("salesforce.loginUrl", server.url)
  }

  @AfterClass def stop(): Unit = server.stop()
}

class SalesforceImportTest {
  /**
   * JUnit 4 creates a new instance for each test method, so every test writes into its own fresh
   * temporary directory.
   */
  private val output = Files.createTempDirectory("import").toFile

  /**
   * With Map ++ the later pairs win, so a test's values replace the defaults; passing "" keeps the
   * key present with an empty value rather than removing it.
   */
  private def params(values: (String, String)*) = new OperatorParameters(Map("tableToImport" -> "Account",
    "userName" -> "analyst@example.com", "password" -> "Secret123", "securityToken" -> "TOKEN42",
    "outputDirectory" -> output.toString, "outputName" -> "out", "overwrite" -> "true") ++ values)

  private def preview(values: (String, String)*): (OperatorStatus, Option[io.TabularSchema]) = {
    val schemaManager = new OperatorSchemaManager
    (new SalesforceImportGUINode().inputOrParameterChanged(Map(), params(values: _*), schemaManager),
      schemaManager.outputSchema)
  }

  private def run(values: (String, String)*) = new SalesforceImportRuntime().onExecution(
    new SparkExecutionContext(FileSystem.getLocal(new Configuration)), new IONone, params(values: _*),
    new OperatorListener {})

  /**
   * Only names starting with part- count, so the .metadata file written beside the data is left
   * out.
   */
  private def partFiles = new File(output, "out").listFiles.filter(_.getName.startsWith("part-"))

  private def rows = partFiles.sortBy(_.getName).toSeq.flatMap { file =>
    val reader = new CSVReader(Files.newBufferedReader(file.toPath))
    try reader.readAll.asScala.map(_.toSeq) finally reader.close()
  }

  @Test def signatureNamesTheOperatorAndItsParts(): Unit = {
    val signature = new SalesforceImportOperatorSignature
    assertEquals("Salesforce Import", signature.getMetadata.name)
    // The operator signature's type arguments must be exactly the GUI node and then the runtime,
    // in that order; OperatorHost instantiates them in this order too.
    assertEquals(Seq(classOf[SalesforceImportGUINode], classOf[SalesforceImportRuntime]), signature.getClass
      .getGenericSuperclass.asInstanceOf[java.lang.reflect.ParameterizedType].getActualTypeArguments.toSeq)
  }

  @Test def placementAddsTheFields(): Unit = {
    val dialog = new OperatorDialog
    new SalesforceImportGUINode().onPlacement(dialog, new OperatorDataSourceManager(Seq("local")),
      new OperatorSchemaManager)
    assertEquals(Seq("datasource", "tableToImport", "userName", "password", "securityToken", "whereClause",
      "outputDirectory", "outputName", "overwrite"), dialog.fields.map(_.id))
    assertEquals(Seq("local"), dialog.fields.head.choices)
    // slice(1, 6) covers tableToImport through whereClause: the three login fields must be
    // non-empty, while securityToken and whereClause may be empty.
    assertEquals(Seq(".+", ".+", ".+", ".*", ".*"), dialog.fields.slice(1, 6).map(_.pattern))
    assertEquals(Seq(true, true, true, false, false), dialog.fields.slice(1, 6).map(_.required))
  }

  @Test def previewShowsTheColumns(): Unit = {
    // Blanking any one of these three fields gives a valid status with no schema, so the node
    // skips connecting instead of reporting an error.
    for (missing <- Seq("tableToImport", "userName", "password")) {
      assertEquals((OperatorStatus(true), None), preview(missing -> ""))
    }
    val (status, schema) = preview()
    assertTrue(status.isValid)
    assertEquals("Id:String Name:String IsActive:Boolean AnnualRevenue:Double NumberOfEmployees:Int " +
      "FoundedDate:DateTime Description:String", schema.get.columnDefs.map(c => c.columnName + ":" + c.columnType).mkString(" "))
  }

  @Test def previewReportsFailures(): Unit = {
    assertEquals(OperatorStatus(false, "Invalid user name, password or security token."),
      preview("password" -> "wrong")._1)
    assertEquals(OperatorStatus(false, "sObject type 'Nothing' is not supported."),
      preview("tableToImport" -> "Nothing")._1)
    System.setProperty("salesforce.loginUrl", "http://localhost:1")
    try assertEquals(OperatorStatus(false, "com.sforce.ws.ConnectionException: Failed to send request to " +
      "http://localhost:1/services/Soap/u/40.0"), preview()._1)
    finally System.setProperty("salesforce.loginUrl", SalesforceImportTest.server.url)
  }

  @Test def importWritesRowsAndMetadata(): Unit = {
    // A leftover part-9 from an earlier run must be gone afterwards, which shows that
    // overwrite=true clears the output folder before writing.
    val stale = new File(output, "out/part-9")
    stale.getParentFile.mkdirs()
    stale.createNewFile()
    val dataset = run()
    assertFalse(stale.exists)
    assertEquals(3, partFiles.length)
    val imported = rows
    assertEquals(Seq("001A01", "001A02", "001A03", "001A04", "001A05"), imported.map(_.head))
    // Column 6 is Description. Its expected text holds a comma and a non-ASCII letter, so this
    // checks that CSV quoting and UTF-8 survive the round trip.
    assertEquals("Makes anvils and rockets, Z\u00fcrich", imported.head(6))
    // The dataset the runtime returns must carry the same schema that the preview reported.
    assertEquals(preview()._2.get, dataset.tabularSchema)
    assertTrue(new File(output, "out/.metadata").isFile)
  }

  @Test def whereClauseSelectsRows(): Unit = {
    // AND binds tighter than OR, so this reads (IsActive = true AND NumberOfEmployees > 100) OR
    // Name = 'Hooli'.
    run("whereClause" -> "IsActive = true AND NumberOfEmployees > 100 OR Name = 'Hooli'")
    assertEquals(Seq("001A01", "001A04", "001A05"), rows.map(_.head))
    // "Name =" has no literal, so the server marks the batch Failed, and run must surface that
    // failure as a RuntimeException.
    assertThrows(classOf[RuntimeException], () => run("whereClause" -> "Name ="))
  }
}
