// Stand-in for the platform's monitoring library: the GET of a monitoring endpoint answers, for each
// service of the application's Spring context, whether it is running.
package ccih.monitoring.REST;

import com.draleto.configuration.daemon.SpringServiceBase;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class MonitorableService {

    @Context
    private ServletContext servletContext;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getStatus() throws IOException {
        Map<String, Boolean> running = new TreeMap<String, Boolean>();
        for (SpringServiceBase service : WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext)
                .getBeansOfType(SpringServiceBase.class).values()) {
            running.put(service.getServiceName(), service.isRunning());
        }
        return new ObjectMapper().writeValueAsString(running);
    }
}
