package com.draleto.flow;

import cascading.flow.FlowDef;

import com.draleto.base.log.BaseLogger;
import com.draleto.base.log.BaseLoggerFactory;
import com.draleto.common.util.security.TenantHelper;
import com.draleto.common.hbase.HadoopConfig;
import com.draleto.common.hdfs.DCache;
import com.draleto.common.hdfs.HDFSClient;
import com.draleto.common.util.PlatformException;
import com.draleto.configuration.daemon.SpringServiceBase;
import com.draleto.flow.expression.ExpressionException;
import com.draleto.flow.hbase.FlowDescriptor;
import com.draleto.pipeline.FlowExecutor;
import com.draleto.pipeline.FlowInfo;
import com.draleto.pipeline.FlowListenerAdapter;
import com.draleto.unified.data.model.code.EntityCodeGenerator;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.codehaus.jackson.JsonNode;

/**
 * This class is responsible for executing flows.
 * Please note: the environment must be initialized and prepared to run flows.
 */
public class FlowsExecutor {

	private static final BaseLogger logger = BaseLoggerFactory
			.getLogger(FlowsExecutor.class);

	private FlowExecutor<FlowDef> executor;

	public FlowExecutor<FlowDef> getExecutor() {
		return executor;
	}

	public void setExecutor(FlowExecutor<FlowDef> executor) {
		this.executor = executor;
	}

	/**
	 * Throws IllegalStateException when no executor is set, which includes a second call.
	 */
	public void shutdown() {
		if (executor == null) {
			throw new IllegalStateException(
					"The FlowExecutor has not been set.");
		}
		executor.shutdown();
		executor = null;
	}

	/**
	 * Run flows.
	 */
	public void run(final JsonNode jsonInput,
			final Iterable<FlowDescriptor> flows) {
		if (executor == null) {
			throw new IllegalStateException(
					"The FlowExecutor has not been set.");
		}

		// Flows start one after another and independently, and a failure to start one is logged
		// while the rest still start. runFlow only submits asynchronously, so this returns before
		// the flows finish.
		for (final FlowDescriptor flow : flows) {
			try {
				runFlow(jsonInput, flow);
			} catch (final Exception e) {
				logger.error("Failed to run flow: {0}.", e, flow.getName());
			}
		}
	}

	/**
	 * Add jars and configurations to distributed cache to run MapReduce jobs,
	 * must be invoked only in non debug mode, on production environment.
	 */
	private void configureDistributedCache(final Configuration config)
			throws IOException, PlatformException {

		logger.info("Adding jars to distributed cache from {0} ",
				ExecutionService.FES_SERVICE_DIST_CACHE_LOCATION);

		final String lib = SpringServiceBase.getLibDirectory(ExecutionService.JAR_NAME);
		logger.info("configure distributed cache dependencies for library:"
				+ lib);
		HDFSClient.configureDependencies(
				lib, ExecutionService.FES_SERVICE_DIST_CACHE_LOCATION, config);

		// specific jar with spring config file
		logger.info("Adding spring context beans jar {0} to distributed cache",
				ExecutionService.SPRING_FILES_JAR_NAME + ".jar");
		// This jar name and location match the constants ExecutionService.initService passes to
		// buildAndLoadRemotingJar, so both must change together.
		HDFSClient.configureDependency(ExecutionService.SPRING_FILES_JAR_NAME
				+ ".jar", ExecutionService.FES_SERVICE_DIST_CACHE_LOCATION,
				config);
	}

	private void runFlow(final JsonNode jsonInput,
			final FlowDescriptor descriptor) throws Exception,
			ExpressionException {
		final HadoopConfig hadoopConfig = new HadoopConfig();
		descriptor.loadProperties(jsonInput, hadoopConfig);
		hadoopConfig.set("flow.trigger",
				descriptor.getTrigger());
		hadoopConfig.set("debugMode", isDebugMode() ? "true" : "false");
		if (isDebugMode()) {
			// Set user relative to current tenant
			hadoopConfig.set("hadoop.job.ugi", TenantHelper.getTenantName());
		} else {
			// We are in production so we need to configure jars
			configureDistributedCache(hadoopConfig);

			// Every file in the generated entity folder is added to the job classpath.
			final List<Path> files = HDFSClient
					.getFiles(EntityCodeGenerator.getHdfsFolder());
			for (final Path fileFullName : files) {
				DCache.addFileToClassPath(fileFullName.toString(),
						hadoopConfig);
			}
		}

		// Registered right before runAsync, so a completion is not missed and a flow that fails to
		// start leaves no listener. On its first onCompleted it removes itself, then runs the flows
		// chained on this descriptor's id with the same input.
		executor.addListener(new FlowListenerAdapter() {
			@Override
			public void onCompleted(final FlowInfo flowInfo) {
				executor.removeListener(this);
				final List<FlowDescriptor> flows = FlowsManager
						.getFlowsTriggeredById(descriptor.getId());
				if (!flows.isEmpty()) {
					run(jsonInput, flows);
				}
			}
		});
		executor.runAsync(descriptor.getFlowBuilder(), hadoopConfig);
	}

	/**
	 * True only when the system property is exactly "true". An absent property or any other value
	 * means production mode. ExecutionService uses the same check to choose its init path.
	 */
	boolean isDebugMode() {
		final String debugMode = System.getProperty("debugMode");
		if (debugMode != null && debugMode.equals("true")) {
			return true;
		}
		return false;
	}
}
