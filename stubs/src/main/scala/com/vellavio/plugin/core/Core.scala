// Stand-in for the platform's plug-in SDK: only what the operator calls and the host needs.
package com.vellavio.plugin.core

import com.vellavio.plugin.core.io.TabularSchema

/** What the host shows of an operator. The caller alone tells nothing of the last argument. */
class OperatorMetadata(val name: String, val category: String, val author: Option[String],
                       val version: Int, val helpURL: Option[String], val icon: Option[String],
                       val toolTipText: Option[String], val flag: Boolean)

object OperatorCategories {
  val TOOLS = "Tools"
}

/** The class the host loads; its type arguments name the GUI node and the runtime. */
abstract class OperatorSignature[G, R] {
  def getMetadata: OperatorMetadata
}

abstract class OperatorGUINode[I, O] {
  def onPlacement(operatorDialog: dialog.OperatorDialog,
                  operatorDataSourceManager: datasource.OperatorDataSourceManager,
                  operatorSchemaManager: OperatorSchemaManager): Unit

  protected def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                         params: OperatorParameters,
                                         operatorSchemaManager: OperatorSchemaManager): OperatorStatus

  /** How the host calls onInputOrParameterChange on each change. */
  def inputOrParameterChanged(inputSchemas: Map[String, TabularSchema], params: OperatorParameters,
                              operatorSchemaManager: OperatorSchemaManager): OperatorStatus =
    onInputOrParameterChange(inputSchemas, params, operatorSchemaManager)
}

case class OperatorStatus(isValid: Boolean, message: String = "")

/** The dialog's values by field id; a missing one is null. */
class OperatorParameters(values: Map[String, String]) {
  def getStringValue(key: String): String = values.getOrElse(key, null)
}

/** Keeps the output schema for the host to read. */
class OperatorSchemaManager {
  var outputSchema: Option[TabularSchema] = None

  def setOutputSchema(schema: TabularSchema): Unit = outputSchema = Some(schema)
}

trait OperatorListener

package datasource {
  class OperatorDataSourceManager(val dataSourceNames: Seq[String])
}

package dialog {
  case class DialogField(id: String, label: String, default: String, pattern: String,
                         required: Boolean, choices: Seq[String] = Nil)

  /** Keeps each field for the host to show and check. */
  class OperatorDialog {
    val fields = scala.collection.mutable.ArrayBuffer[DialogField]()

    def addDataSourceDropdownBox(id: String, label: String,
                                 manager: datasource.OperatorDataSourceManager): Unit = {
      val names = manager.dataSourceNames
      fields += DialogField(id, label, names.head, names.map(java.util.regex.Pattern.quote).mkString("|"),
        true, names)
    }

    def addStringBox(id: String, label: String, default: String, regex: String, required: Boolean): Unit =
      fields += DialogField(id, label, default, regex, required)
  }
}

package utils {
  object HdfsParameterUtils {
    def addStandardHdfsOutputParameters(operatorDialog: dialog.OperatorDialog): Unit = {
      operatorDialog.addStringBox("outputDirectory", "Output Directory", "", ".+", true)
      operatorDialog.addStringBox("outputName", "Output Name", "", ".+", true)
      operatorDialog.addStringBox("overwrite", "Overwrite Output", "true", "true|false", true)
    }

    def getOutputPath(params: OperatorParameters): String =
      params.getStringValue("outputDirectory") + "/" + params.getStringValue("outputName")

    def getOverwriteParameterValue(params: OperatorParameters): Boolean =
      params.getStringValue("overwrite").toBoolean
  }
}
