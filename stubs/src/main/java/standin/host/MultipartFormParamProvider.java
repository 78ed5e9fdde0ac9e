// Stand-in for the host's REST multipart support (@MultipartFormParam parameters), written from this project's calls.
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

import javax.inject.Singleton;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;

import standin.platform.UploadedFilePart;

/**
 * Hands a REST resource parameter marked @MultipartFormParam(name) the file parts of that field of
 * the request's multipart form. The form is read once per request.
 */
public final class MultipartFormParamProvider implements ValueParamProvider
{
    private static final String FORM_PROPERTY = MultipartFormParamProvider.class.getName() + ".form";

    /** Binds the provider into a Jersey application. */
    public static final class Binder extends AbstractBinder
    {
        @Override
        protected void configure()
        {
            bind(MultipartFormParamProvider.class).to(ValueParamProvider.class).in(Singleton.class);
        }
    }

    @Override
    public Function<ContainerRequest, ?> getValueProvider(Parameter parameter)
    {
        MultipartFormParam field = parameter.getAnnotation(MultipartFormParam.class);
        if (field == null)
        {
            return null;
        }
        return request ->
        {
            FormDataMultiPart form = (FormDataMultiPart) request.getProperty(FORM_PROPERTY);
            if (form == null)
            {
                form = request.readEntity(FormDataMultiPart.class);
                request.setProperty(FORM_PROPERTY, form);
            }
            try
            {
                return UploadedFilePart.fromForm(form, field.value());
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        };
    }

    @Override
    public PriorityType getPriority()
    {
        return Priority.HIGH;
    }
}
