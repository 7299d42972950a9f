package com.vellavio.connector.salesforce

import java.io.{ByteArrayInputStream, InputStreamReader}

import com.opencsv.CSVReader
import com.sforce.async._
import com.sforce.soap.partner.{Field, FieldType, PartnerConnection}
import com.sforce.ws.ConnectorConfig

/**
 * This class lets us interface with the Salesforce Bulk API.
 */
class SalesforceQueryRunner(username: String, password: String) {

  private val queryInterval = 100L
  private val apiVersion = "40.0"

  /**
   * Both values come from one lazy block, so touching either builds the PartnerConnection. Its
   * login fills in the session id and service endpoint that getBulkConnection reads.
   */
  lazy private val (partnerConfig: ConnectorConfig, partnerConnection: PartnerConnection) = {
    val config = new ConnectorConfig()
    config.setUsername(username)
    config.setPassword(password)
    config.setAuthEndpoint(sys.props.getOrElse("salesforce.loginUrl", "https://login.salesforce.com") + s"/services/Soap/u/$apiVersion")
    val connection = new PartnerConnection(config)
    (config, connection)
  }

  /**
   * Run a query against Salesforce. The results will be passed to the given result-handler function.
   *
   * Salesforce delivers the results in the form of multiple CSV files per table,
   * which we pass to the resultHandler as an iterator of CSVReaders.
   */
  def downloadTable(tableName: String,
                    resultHandler: (Iterator[CSVReader]) => Unit,
                    whereClause: Option[String]): Seq[Field] = {
    val filterFields = getFilteredFieldsForObject(tableName)
    val whereSuffix = whereClause.map(w => " WHERE " + w).getOrElse("")
    val query = s"SELECT ${filterFields.map(_.getName).mkString(", ")} FROM $tableName$whereSuffix"
    val bulkConnection = getBulkConnection(partnerConfig)

    var job = new JobInfo()
    job.setObject(tableName)
    job.setOperation(OperationEnum.query)
    job.setConcurrencyMode(ConcurrencyMode.Parallel)
    job.setContentType(ContentType.CSV)
    job = bulkConnection.createJob(job)

    var info = bulkConnection.createBatchFromStream(job, new ByteArrayInputStream(query.getBytes))

    // Polls every queryInterval ms. Every state other than Completed or Failed keeps the loop
    // waiting.
    while (info.getState != BatchStateEnum.Completed
      && info.getState != BatchStateEnum.Failed) {
      Thread.sleep(queryInterval)
      info = bulkConnection.getBatchInfo(job.getId, info.getId)
    }

    if (info.getState == BatchStateEnum.Failed) {

      // Closes the job before throwing so it is not left open on failure.
      bulkConnection.closeJob(job.getId)
      // TODO: Better error
      throw new RuntimeException(s"Request to Salesforce Bulk API failed: $info")
    }

    val queryResults = bulkConnection.getQueryResultList(job.getId, info.getId).getResult

    // With no result list, the handler is never called, and the job is still closed.
    try {
      if (queryResults != null) {
        // The map is lazy, so each result stream is requested only when the handler advances the
        // iterator.
        val csvInputs: Iterator[CSVReader] = queryResults.iterator.map { resultId =>
          val inputStream = bulkConnection.getQueryResultStream(job.getId, info.getId, resultId)
          val inputStreamReader = new InputStreamReader(inputStream, "UTF-8")
          // The last argument skips one line, the CSV header row.
          new CSVReader(inputStreamReader, ',', '"', 1)
        }
        resultHandler(csvInputs)
      }
    } finally bulkConnection.closeJob(job.getId)

    filterFields
  }

  /**
   * Get the fields of the specified table or view, leaving out address and location fields.
   */
  def getFilteredFieldsForObject(tableName: String): Seq[Field] = {
    val tableDescription = partnerConnection.describeSObject(tableName)
    val fields = tableDescription.getFields
    fields.filterNot(f =>
      f.getType == FieldType.address || f.getType == FieldType.location
    )
  }

  private def getBulkConnection(partnerConfig: ConnectorConfig): BulkConnection = {
    val config = new ConnectorConfig()
    config.setSessionId(partnerConfig.getSessionId)

    // The endpoint for the Bulk API service is the same as for the normal
    // SOAP uri until the /Soap/ part. From here it's '/async/versionNumber'
    val soapEndpoint = partnerConfig.getServiceEndpoint
    val restEndpoint = soapEndpoint.substring(0, soapEndpoint.indexOf("Soap/")) + "async/" + apiVersion
    config.setRestEndpoint(restEndpoint)
    config.setCompression(true)
    config.setTraceMessage(false)
    new BulkConnection(config)
  }

}
