/*
 * Starts the application without a web server, pointing it at a logic folder that holds a syntax
 * error. In the default environment the startup resource check must abort the start with a
 * ServiceException. With af.env=PROD the check must be skipped.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.core.exception.ServiceException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.core.NestedExceptionUtils;

class ResCheckServiceTest {

    private SpringApplicationBuilder application() {
        return new SpringApplicationBuilder(RuntimeApplication.class).web(WebApplicationType.NONE);
    }

    @Test
    void logicWithASyntaxErrorStopsTheStart() {
        Exception error = assertThrows(Exception.class, () -> application().run("--logic.location=classpath:bad-logic/"));
        // Spring wraps exceptions thrown during startup, so the innermost cause is the one
        // compared.
        Throwable cause = NestedExceptionUtils.getMostSpecificCause(error);
        assertEquals(ServiceException.class, cause.getClass());
        assertEquals("资源检查未通过，程序已强制中止", cause.getMessage());
    }

    @Test
    void checkIsSkippedInProd() {
        // Finishing without an exception is the assertion, and close shuts the context down again.
        application().run("--logic.location=classpath:bad-logic/", "--af.env=PROD").close();
    }
}
