/*
 * Converts Salesforce field descriptions into column definitions: each field keeps its name, and
 * its Salesforce type is reduced to one of a few column types, so a sequence of fields becomes a
 * tabular schema in the same order.
 */
package com.vellavio.connector.salesforce

import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}
import com.sforce.soap.partner.{Field, FieldType}

/**
  * Utility functions for the Salesforce connector.
  */
object SalesforceUtil {

  def toTabularSchema(fields: Seq[Field]): TabularSchema =
    TabularSchema(fields.map(toAlpineColumnDef))

  def toAlpineColumnDef(field: Field): ColumnDef =
    new ColumnDef(field.getName, toAlpineColumnType(field.getType))

  /**
   * A field type not listed in any case throws a MatchError.
   */
  private def toAlpineColumnType(fieldType: FieldType): ColumnType.TypeValue = {
    fieldType match {
      case FieldType._boolean => ColumnType.Boolean

      case FieldType.currency | FieldType._double | FieldType.percent =>
        ColumnType.Double

      case FieldType._int => ColumnType.Int

      // Only date and datetime map to DateTime; time-of-day fields fall under String below.
      case FieldType.date | FieldType.datetime =>
        ColumnType.DateTime

      // Address and location stay listed, although the query runner filters them out before
      // describing columns.
      case FieldType.string | FieldType.picklist | FieldType.multipicklist
           | FieldType.combobox | FieldType.reference | FieldType.base64
           | FieldType.textarea | FieldType.phone | FieldType.id
           | FieldType.time | FieldType.url | FieldType.email
           | FieldType.encryptedstring | FieldType.datacategorygroupreference
           | FieldType.location | FieldType.address | FieldType.anyType
           | FieldType.complexvalue =>
        ColumnType.String
    }
  }
}
