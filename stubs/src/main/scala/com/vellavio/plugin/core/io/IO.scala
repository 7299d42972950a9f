// Stand-in for the platform's plug-in SDK: only what the operator calls and the host needs.
package com.vellavio.plugin.core.io

class IONone

case class ColumnDef(columnName: String, columnType: ColumnType.TypeValue)

object ColumnType extends Enumeration {
  type TypeValue = Value
  val Boolean, Double, Int, DateTime, String = Value
}

case class TabularSchema(columnDefs: Seq[ColumnDef])

case class TSVAttributes(delimiter: Char, quoteStr: Char, escapeStr: Char, containsHeader: Boolean)

object TSVAttributes {
  /** What opencsv's CSVWriter writes by default. */
  val defaultCSV = TSVAttributes(',', '"', '"', false)
}

trait HdfsDelimitedTabularDataset {
  def path: String
  def tabularSchema: TabularSchema
  def tsvAttributes: TSVAttributes
}

package defaults {
  class HdfsDelimitedTabularDatasetDefault(val path: String, val tabularSchema: TabularSchema,
                                           val tsvAttributes: TSVAttributes, addendum: Map[String, Object])
    extends HdfsDelimitedTabularDataset
}
