// Stand-in for Salesforce: SOAP login, describeSObject and Bulk API queries over a data folder.
package stubs.salesforce

import java.io._
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.zip.GZIPInputStream
import javax.xml.namespace.QName
import javax.xml.parsers.DocumentBuilderFactory

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

import com.opencsv.CSVReader
import com.sforce.async._
import com.sforce.async.BulkConnection.{NAMESPACE, typeMapper}
import com.sforce.soap.partner.{DescribeSObjectResult, Field, FieldType, LoginResult}
import com.sforce.soap.partner.fault._
import com.sforce.ws.bind.XMLizable
import com.sforce.ws.parser.{XmlInputStream, XmlOutputStream}
import com.sun.net.httpserver.{HttpExchange, HttpServer}

/** Serves the tables of dataDir; a query's rows come in results of at most rowsPerResult rows. */
class SalesforceServer(dataDir: File, port: Int = 0, rowsPerResult: Int = 1000) {
  private type Answer = (Int, String, Array[Byte])
  private val soapNs = "http://schemas.xmlsoap.org/soap/envelope/"
  private val partnerNs = "urn:partner.soap.sforce.com"
  private val faultNs = "urn:fault.partner.soap.sforce.com"
  /**
   * Session ids stay valid for as long as the server runs, unlike Salesforce sessions, which time
   * out.
   */
  private val sessions = mutable.Set[String]()
  private val batches = mutable.Map[String, (BatchInfo, Seq[Seq[Seq[String]]])]()
  private val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
  server.createContext("/services/Soap/u/40.0", answer(_, soap))
  server.createContext("/services/async/40.0/job", answer(_, bulk))
  server.start()

  def url: String = s"http://localhost:${server.getAddress.getPort}"

  def stop(): Unit = server.stop(0)

  private def answer(ex: HttpExchange, handler: (HttpExchange, InputStream) => Answer): Unit = {
    val gzip = ex.getRequestMethod == "POST" && ex.getRequestHeaders.getFirst("Content-Encoding") == "gzip"
    val body = if (gzip) new GZIPInputStream(ex.getRequestBody) else ex.getRequestBody
    val (status, contentType, bytes) = Try(handler(ex, body)).recover { case e => (500, "text/plain", e.toString.getBytes) }.get
    ex.getResponseHeaders.set("Content-Type", contentType)
    ex.sendResponseHeaders(status, bytes.length)
    ex.getResponseBody.write(bytes)
    ex.close()
  }

  private def isTable(name: String) = name.matches("\\w+") && name != "users" && new File(dataDir, name + ".csv").isFile

  private def table(name: String): Seq[Array[String]] = {
    val reader = new CSVReader(new FileReader(new File(dataDir, name + ".csv"), UTF_8))
    try reader.readAll.asScala finally reader.close()
  }

  private def soap(ex: HttpExchange, in: InputStream): Answer = {
    val factory = DocumentBuilderFactory.newInstance
    factory.setNamespaceAware(true)
    val doc = factory.newDocumentBuilder.parse(in)
    def text(tag: String) = Option(doc.getElementsByTagNameNS("*", tag).item(0)).map(_.getTextContent)
    text("sObjectType") match {
      case None if table("users").tail.exists(u => text("username").contains(u(0)) && text("password").contains(u(1) + u(2))) =>
        val result = new LoginResult
        result.setSessionId(UUID.randomUUID.toString)
        result.setServerUrl(s"http://${ex.getRequestHeaders.getFirst("Host")}/services/Soap/u/40.0/00D0001")
        sessions += result.getSessionId
        response("loginResponse", result)
      case None => fault(new LoginFault, ExceptionCode.INVALID_LOGIN, "Invalid user name, password or security token.")
      case Some(_) if !text("sessionId").exists(sessions) =>
        fault(new UnexpectedErrorFault, ExceptionCode.INVALID_SESSION_ID, "Invalid session id.")
      case Some(name) if isTable(name) =>
        val result = new DescribeSObjectResult
        result.setName(name)
        // Only each field's name and type are set, taken from the CSV header; Salesforce's
        // describe result carries many more field properties.
        result.setFields(table(name).head.map { cell =>
          val field = new Field
          field.setName(cell.split(":")(0))
          field.setType(FieldType.valueOf(FieldType.valuesToEnums.get(cell.split(":")(1))))
          field
        })
        response("describeSObjectResponse", result)
      case Some(name) => fault(new InvalidSObjectFault, ExceptionCode.INVALID_TYPE, s"sObject type '$name' is not supported.")
    }
  }

  /** An XML answer; a SOAP one is an envelope around one body element. */
  private def xml(status: Int, soap: Boolean, write: XmlOutputStream => Unit): Answer = {
    val bytes = new ByteArrayOutputStream
    val out = new XmlOutputStream(bytes, false)
    out.setPrefix("soapenv", soapNs)
    out.startDocument()
    if (soap) Seq("Envelope", "Body").foreach(out.writeStartTag(soapNs, _))
    write(out)
    if (soap) Seq("Body", "Envelope").foreach(out.writeEndTag(soapNs, _))
    out.endDocument()
    out.close()
    (status, "application/xml", bytes.toByteArray)
  }

  private def response(element: String, result: XMLizable): Answer = xml(200, true, { out =>
    out.writeStartTag(partnerNs, element)
    result.write(new QName(partnerNs, "result"), out, typeMapper)
    out.writeEndTag(partnerNs, element)
  })

  private def fault(fault: ApiFault, code: ExceptionCode, message: String): Answer = xml(500, true, { out =>
    fault.setExceptionCode(code)
    fault.setExceptionMessage(message)
    out.setPrefix("sf", faultNs)
    out.writeStartTag(soapNs, "Fault")
    out.writeStringElement("", "faultcode", "sf:" + code)
    out.writeStringElement("", "faultstring", s"$code: $message")
    out.writeStartTag("", "detail")
    fault.write(new QName(faultNs, fault.getClass.getSimpleName), out, typeMapper)
    out.writeEndTag("", "detail")
    out.writeEndTag(soapNs, "Fault")
  })

  private def bulkXml(element: String, value: XMLizable, status: Int = 200): Answer =
    xml(status, false, value.write(new QName(NAMESPACE, element), _, typeMapper))

  private def bulk(ex: HttpExchange, in: InputStream): Answer = {
    lazy val job = {
      val (job, xmlIn) = (new JobInfo, new XmlInputStream)
      xmlIn.setInput(in, "UTF-8")
      job.load(xmlIn, typeMapper)
      job
    }
    val path = ex.getRequestURI.getPath.split("/").drop(5)
    if (!sessions(ex.getRequestHeaders.getFirst("X-SFDC-Session"))) {
      bulkXml("error", new AsyncApiException("Invalid session id", AsyncExceptionCode.InvalidSessionId), 400)
    } else if (path.length < 2) {
      // Jobs are not stored: a job call only echoes the posted JobInfo with an id set, where
      // Salesforce returns the job it keeps.
      job.setId(path.headOption.getOrElse(UUID.randomUUID.toString))
      if (path.isEmpty) job.setState(JobStateEnum.Open)
      bulkXml("jobInfo", job)
    } else if (path.length == 2) {
      val info = new BatchInfo
      info.setId(UUID.randomUUID.toString)
      info.setJobId(path(0))
      info.setState(BatchStateEnum.Queued)
      val queued = bulkXml("batchInfo", info)
      // Any job id is accepted, and the query runs at once. A batch answered as Queued is
      // therefore already Completed or Failed by the next status call, unlike Salesforce's
      // asynchronous batches.
      batches(info.getId) = Try(query(new String(in.readAllBytes, UTF_8))) match {
        case Success((header, rows)) =>
          info.setState(BatchStateEnum.Completed)
          (info, rows.grouped(rowsPerResult).map(header +: _).toSeq)
        case Failure(e) =>
          info.setState(BatchStateEnum.Failed)
          info.setStateMessage("MALFORMED_QUERY: " + e.getMessage)
          (info, Nil)
      }
      queued
    } else {
      val (info, results) = batches(path(2))
      path.drop(3) match {
        case Array() => bulkXml("batchInfo", info)
        case Array(_) =>
          val list = new QueryResultList
          list.setResult(results.indices.map(_.toString).toArray)
          bulkXml("result-list", list)
        case Array(_, resultId) =>
          val csv = results(resultId.toInt).map(_.map("\"" + _.replace("\"", "\"\"") + "\"").mkString(",") + "\n")
          (200, "text/csv", csv.mkString.getBytes(UTF_8))
      }
    }
  }

  /**
   * Only SELECT, FROM and a WHERE of simple comparisons joined by AND and OR are understood.
   * SOQL's parentheses, LIKE, IN, ORDER BY and LIMIT end here as a failed batch.
   */
  private val Query = """(?is)SELECT\s+(.+?)\s+FROM\s+(\w+)(?:\s+WHERE\s+(.+))?""".r
  private val Condition = """(?is)\s*(\w+)\s*(!=|<=|>=|=|<|>)\s*('[^']*'|-?\d+(?:\.\d+)?|true|false)\s*""".r
  private val signs = Map("=" -> Seq(0), "!=" -> Seq(-1, 1), "<" -> Seq(-1), "<=" -> Seq(-1, 0), ">" -> Seq(1),
    ">=" -> Seq(0, 1))

  /** Runs `SELECT fields FROM Table [WHERE conditions]`, AND binding before OR: the fields, then the rows. */
  private def query(soql: String): (Seq[String], Seq[Seq[String]]) = soql.trim match {
    case Query(select, name, where) if isTable(name) =>
      val rows = table(name)
      val names = rows.head.map(_.split(":")(0)).toSeq
      def column(field: String) = Some(names.indexOf(field)).filter(_ >= 0).getOrElse(sys.error(s"No field $field"))
      val fields = select.split(",").map(_.trim).toSeq
      val selected = fields.map(column)
      val filter = Option(where).toSeq.flatMap(_.split("(?i)\\s+OR\\s+")).map(_.split("(?i)\\s+AND\\s+").toSeq.map {
        case Condition(field, op, literal) => (column(field), signs(op), literal)
        case other => sys.error(s"Can't parse '$other'")
      })
      val kept = rows.tail.filter(row => filter.isEmpty || filter.exists(_.forall { case (i, signs, literal) =>
        compare(row(i), literal).exists(c => signs.contains(c.signum))
      }))
      (fields, kept.map(row => selected.map(row(_))))
    case _ => sys.error("Expected SELECT fields FROM table [WHERE conditions]")
  }

  /** Compares a value with a quoted string, true or false, or a number as a number. */
  private def compare(value: String, literal: String): Option[Int] =
    // Quoted strings compare case-sensitively here, whereas SOQL string comparisons ignore case.
    if (literal.startsWith("'")) Some(value.compareTo(literal.drop(1).dropRight(1)))
    else if (literal.head.isLetter) Some(value.compareToIgnoreCase(literal))
    else Try(BigDecimal(value).compare(BigDecimal(literal))).toOption
}

object SalesforceServer {
  def main(args: Array[String]): Unit = {
    val server = new SalesforceServer(new File(args(0)), args.lift(1).fold(0)(_.toInt), args.lift(2).fold(1000)(_.toInt))
    println(s"Salesforce stand-in listening at ${server.url}")
  }
}
