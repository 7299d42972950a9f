// Stand-in for the platform: registers an operator, shows its dialog, and runs its preview and its run.
package stubs.host

import java.lang.reflect.ParameterizedType

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.{HdfsDelimitedTabularDataset, IONone}
import com.vellavio.plugin.core.spark.{SparkExecutionContext, SparkRuntime}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.BasicConfigurator

object OperatorHost {
  /** Arguments: the signature class, then key=value for the dialog's fields. */
  def main(args: Array[String]): Unit = {
    BasicConfigurator.configure()
    val signature = Class.forName(args(0))
    val metadata = signature.newInstance.asInstanceOf[OperatorSignature[_, _]].getMetadata
    println(s"${metadata.name} (${metadata.category}, version ${metadata.version}): ${metadata.toolTipText.mkString}")
    val Array(node: OperatorGUINode[_, _], runtime: SparkRuntime[IONone, HdfsDelimitedTabularDataset] @unchecked) =
      signature.getGenericSuperclass.asInstanceOf[ParameterizedType].getActualTypeArguments
        .map(_.asInstanceOf[Class[_]].newInstance)
    val (dialog, schemaManager) = (new OperatorDialog, new OperatorSchemaManager)
    node.onPlacement(dialog, new OperatorDataSourceManager(Seq("local")), schemaManager)
    dialog.fields.foreach(println)
    val values = dialog.fields.map(f => f.id -> f.default).toMap ++ args.tail.map(_.split("=", 2)).map(a => a(0) -> a(1))
    val params = new OperatorParameters(values)
    val status = node.inputOrParameterChanged(Map(), params, schemaManager)
    println(s"Valid: ${status.isValid} ${status.message}\nOutput schema: ${schemaManager.outputSchema.mkString}")
    val failed = dialog.fields.filter(f => if (values(f.id).isEmpty) f.required else !values(f.id).matches(f.pattern))
    if (failed.nonEmpty) println("Not run; these fields fail their check: " + failed.map(_.id).mkString(", "))
    else {
      val fs = FileSystem.getLocal(new Configuration)
      val output = runtime.onExecution(new SparkExecutionContext(fs), new IONone, params, new OperatorListener {})
      println(s"Dataset ${output.path}: ${output.tabularSchema}")
      fs.listStatus(new Path(output.path)).map(_.getPath.getName).filter(_.startsWith("part-")).sorted.foreach(println)
    }
  }
}
