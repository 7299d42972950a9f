// Stand-in for the platform's plug-in SDK: only what the operator calls and the host needs.
package com.vellavio.plugin.core

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.TabularSchema

class OperatorMetadata(val name: String, val category: String, val author: Option[String], val version: Int,
                       val helpURL: Option[String], val icon: Option[String], val toolTipText: Option[String],
                       val flag: Boolean)

object OperatorCategories {
  val TOOLS = "Tools"
}

/** Its type arguments name the GUI node and the runtime. */
abstract class OperatorSignature[G, R] {
  def getMetadata: OperatorMetadata
}

abstract class OperatorGUINode[I, O] {
  def onPlacement(dialog: OperatorDialog, dataSources: OperatorDataSourceManager,
                  schemaManager: OperatorSchemaManager): Unit

  protected def onInputOrParameterChange(inputs: Map[String, TabularSchema], params: OperatorParameters,
                                         schemaManager: OperatorSchemaManager): OperatorStatus

  /** How the host calls onInputOrParameterChange. */
  def inputOrParameterChanged(inputs: Map[String, TabularSchema], params: OperatorParameters,
                              schemaManager: OperatorSchemaManager): OperatorStatus =
    onInputOrParameterChange(inputs, params, schemaManager)
}

case class OperatorStatus(isValid: Boolean, message: String = "")

/** The dialog's values by field id; a missing one is null. */
class OperatorParameters(values: Map[String, String]) {
  def getStringValue(key: String): String = values.getOrElse(key, null)
}

class OperatorSchemaManager {
  var outputSchema: Option[TabularSchema] = None

  def setOutputSchema(schema: TabularSchema): Unit = outputSchema = Some(schema)
}

trait OperatorListener

package datasource {
  class OperatorDataSourceManager(val names: Seq[String])
}

package dialog {
  case class DialogField(id: String, label: String, default: String, pattern: String, required: Boolean,
                         choices: Seq[String] = Nil)

  class OperatorDialog {
    val fields = scala.collection.mutable.ArrayBuffer[DialogField]()

    def addDataSourceDropdownBox(id: String, label: String, dataSources: OperatorDataSourceManager): Unit =
      fields += DialogField(id, label, dataSources.names.head, dataSources.names.mkString("|"), true, dataSources.names)

    def addStringBox(id: String, label: String, default: String, regex: String, required: Boolean): Unit =
      fields += DialogField(id, label, default, regex, required)
  }
}

package utils {
  object HdfsParameterUtils {
    def addStandardHdfsOutputParameters(dialog: OperatorDialog): Unit = {
      dialog.addStringBox("outputDirectory", "Output Directory", "", ".+", true)
      dialog.addStringBox("outputName", "Output Name", "", ".+", true)
      dialog.addStringBox("overwrite", "Overwrite Output", "true", "true|false", true)
    }

    def getOutputPath(params: OperatorParameters): String =
      params.getStringValue("outputDirectory") + "/" + params.getStringValue("outputName")

    def getOverwriteParameterValue(params: OperatorParameters): Boolean = params.getStringValue("overwrite").toBoolean
  }
}
