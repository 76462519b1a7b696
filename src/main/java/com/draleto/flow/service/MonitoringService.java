/*
 * Publishes MonitorableService under the JAX-RS path "/monitoring-service".
 */
package com.draleto.flow.service;

import ccih.monitoring.REST.MonitorableService;

import javax.ws.rs.Path;

@Path("/monitoring-service")
public class MonitoringService extends MonitorableService {
}
