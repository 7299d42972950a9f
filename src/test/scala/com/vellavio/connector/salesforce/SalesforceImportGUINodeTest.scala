package com.vellavio.connector.salesforce

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.ColumnType
import com.sforce.soap.partner.{Field, FieldType}
import org.junit.Assert._
import org.junit.Test

class SalesforceImportGUINodeTest {

  @Test def placementAddsTheFields(): Unit = {
    val dialog = new OperatorDialog
    new SalesforceImportGUINode().onPlacement(dialog, new OperatorDataSourceManager(Seq("local")),
      new OperatorSchemaManager)
    assertEquals(Seq("datasource", "tableToImport", "userName", "password", "securityToken", "whereClause",
      "outputDirectory", "outputName", "overwrite"), dialog.fields.map(_.id))
    assertEquals(Seq("local"), dialog.fields.head.choices)
    assertEquals(Seq(".+", ".+", ".+", ".*", ".*"), dialog.fields.slice(1, 6).map(_.pattern))
    assertEquals(Seq(true, true, true, false, false), dialog.fields.slice(1, 6).map(_.required))
  }

  @Test def incompleteCredentialsNeedNoServer(): Unit = {
    for (missing <- Seq("tableToImport", "userName", "password")) {
      val values = Map("tableToImport" -> "Account", "userName" -> "u", "password" -> "p") + (missing -> "")
      val schemaManager = new OperatorSchemaManager
      val status = new SalesforceImportGUINode()
        .inputOrParameterChanged(Map(), new OperatorParameters(values), schemaManager)
      assertTrue(status.isValid)
      assertEquals(None, schemaManager.outputSchema)
    }
  }

  @Test def fieldTypesMapToColumnTypes(): Unit = {
    val types = Seq(FieldType._boolean, FieldType.currency, FieldType._int, FieldType.date, FieldType.textarea)
    val fields = types.map { t => val f = new Field; f.setName(t.name); f.setType(t); f }
    assertEquals(Seq(ColumnType.Boolean, ColumnType.Double, ColumnType.Int, ColumnType.DateTime, ColumnType.String),
      SalesforceUtil.toTabularSchema(fields).columnDefs.map(_.columnType))
  }
}
