/*
 * Builds the JDBC settings for reaching CNCH from a CnchConfig: connection mode, driver log level,
 * database, optional gateway address and driver properties. Config.by picks either a server named
 * in the environment or the configured mode, and turns on SSL when required. It merges credentials
 * and tokens with the user's custom settings. The hint methods return copies that steer a
 * connection to a given warehouse, worker or server.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.cnch.CnchConnectable.{CnchDirect, ServerDirect, WorkerDirect}
import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.JdbcThroughGateway
import com.bytedance.bytehouse.jdbc.{AssignHint, JdbcConfigLike, JdbcConnectionMode}
import org.apache.logging.log4j.Level

object CnchJdbc {

  final val Scheme = "jdbc:bytehouse"

  // Environment of a job running beside CNCH: a server's "host:port", its Kubernetes service, and
  // the warehouse of the workers.
  final val envServerAddress = "CNCH_SERVER_ADDRESS"
  final val envServerK8sServiceName = "CNCH_SERVER_K8S_SERVICE_NAME"
  final val envWorkerVirtualWarehouse = "CNCH_WORKER_VIRTUAL_WAREHOUSE"

  /**
   * Property keys under which the driver receives settings from Config.by.
   */
  object DriverSettingKeyNames {
    final val region = "region"
    final val vwName = "virtual_warehouse"
    final val vwId = "virtual_warehouse_id"
    final val user = "user"
    final val password = "password"
    final val account = "account"
    final val apiToken = "api_key"
    final val serviceToken = "service_token"
    final val impersonatedAccountId = "impersonated_account_id"
    final val impersonatedUserId = "impersonated_user_id"
    final val impersonatedUserActiveRole = "impersonated_user_active_role"
    final val secure = "secure"
  }

  final case class Config(
      connectionMode: JdbcConnectionMode,
      jdbcLogLevel: Level,
      database: String,
      address: Option[NetAddress],
      driverProperties: Map[String, String])
      extends JdbcConfigLike {

    /**
     * Only the gateway mode takes a warehouse hint; any other mode leaves the config unchanged.
     */
    def withWarehouseSelectHint(idxHint: Int): Config = connectionMode match {
      case gateway: JdbcThroughGateway => copy(connectionMode = gateway.withWarehouseSelectHint(idxHint))
      case _ => this
    }

    /**
     * Replaces the current mode outright, whatever it was, as do the server hints below.
     */
    def withWorkerAssignHint(idx: Int, flag: Boolean): Config =
      copy(connectionMode = WorkerDirect(Some(AssignHint(idx, flag))))

    def withServerAssignHint(idx: Int, flag: Boolean): Config =
      copy(connectionMode = ServerDirect(Some(AssignHint(idx, flag))))

    /**
     * Shows only the property keys, so passwords and tokens stay out of logs.
     */
    override def toString: String =
      s"Config($connectionMode, $jdbcLogLevel, $database, $address, ${driverProperties.keySet.mkString("[", ", ", "]")})"
  }

  object Config {

    def by(config: CnchConfig): Config = {
      import DriverSettingKeyNames._
      implicit val logLevel: Level = config.typedJdbcLogLevel
      // The environment server is chosen only with no gateway host, the gateway flag unset and
      // CNCH_SERVER_ADDRESS set; it then uses CnchDirect and never SSL.
      val isEnvironmentServer = config.gatewayHost.isEmpty && config.isJdbcThroughGateway.isEmpty && sys.env.contains(envServerAddress)
      val isSslRequired = !isEnvironmentServer && config.isEnableSslRequired
      if (isSslRequired) GatewayConnectable.enableSslProtocol()
      // Parsed as comma-separated key=value pairs split at the first "=": "a=1, b = x=y,c" gives a
      // -> 1 and b -> x=y and drops c. Being added last, these override same-named properties.
      val customSettings = config.jdbcCustomSettings.toSeq
        .flatMap(_.split(","))
        .map(_.split("=", 2))
        .collect { case Array(key, value) => key.trim -> value.trim }
      Config(
        connectionMode = if (isEnvironmentServer) CnchDirect else config.jdbcConnectionMode,
        jdbcLogLevel = logLevel,
        database = config.database,
        address = config.resolvedGatewayHost.map(resolved => NetAddress(resolved.host, config.gatewayPort)),
        driverProperties = Seq(
          user -> config.username,
          password -> config.password,
          account -> config.gatewayAccount,
          apiToken -> config.gatewayApiToken,
          serviceToken -> config.gatewayServiceToken,
          impersonatedAccountId -> config.gatewayImpersonatedAccountID,
          impersonatedUserId -> config.gatewayImpersonatedUserID,
          impersonatedUserActiveRole -> config.gatewayImpersonatedUserActiveRole,
          secure -> Some(isSslRequired.toString)
        ).collect { case (key, Some(value)) => key -> value }.toMap ++ customSettings)
    }
  }

}
