package io.ionic.libs.ionnativeislandslib

/** A command addressed to an island, with its raw parameters. */
class NIIslandCommand(
  val island: String,
  val type: String,
  val method: String,
  val params: Map<String, Any?>,
  val instance: Int?,
)
