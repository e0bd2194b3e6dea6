/*
 * Servlet-style handler that writes the version held by the SelfParamsHelper singleton into the
 * response body, after a version label with a full-width colon.
 */
package kd.bos.custom.actions;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mc.upgrade.self.SelfParamsHelper;

public class AppAction {

    public void queryMcVersionServlet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String version= SelfParamsHelper.getInstance().getVersion();
        response.getWriter().write("version："+version);

    }
}
