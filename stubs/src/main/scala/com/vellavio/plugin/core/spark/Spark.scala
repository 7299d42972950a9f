// Stand-in for the platform's plug-in SDK: only what the operator calls and the host needs.
package com.vellavio.plugin.core.spark

import java.io.OutputStream

import com.vellavio.plugin.core.{OperatorListener, OperatorParameters}
import org.apache.hadoop.fs.{FileSystem, Path}

abstract class SparkRuntime[I, O] {
  def onExecution(context: SparkExecutionContext, input: I, params: OperatorParameters, listener: OperatorListener): O

  def onStop(context: SparkExecutionContext, listener: OperatorListener): Unit
}

class SparkExecutionContext(fs: FileSystem) {
  def deletePath(path: String, recursive: Boolean): Boolean = fs.delete(new Path(path), recursive)

  def mkdir(path: String): Boolean = fs.mkdirs(new Path(path))

  def createPath(path: String, overwrite: Boolean): OutputStream = fs.create(new Path(path), overwrite)

  def doHdfsAction[T](action: FileSystem => T): T = action(fs)
}

package utils {
  import com.vellavio.plugin.core.io.HdfsDelimitedTabularDataset

  object SparkMetadataWriter {
    /** Writes the columns and delimiters to a hidden file. */
    def writeMetadataForDataset(dataset: HdfsDelimitedTabularDataset, fs: FileSystem): Unit = {
      val out = fs.create(new Path(dataset.path, ".metadata"), true)
      val columns = dataset.tabularSchema.columnDefs.map(c => c.columnName + ":" + c.columnType)
      out.write((columns.mkString(",") + "\n" + dataset.tsvAttributes + "\n").getBytes("UTF-8"))
      out.close()
    }
  }
}
