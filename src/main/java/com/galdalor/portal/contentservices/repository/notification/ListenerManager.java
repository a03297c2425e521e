/*
 * Finds listener objects marked with ContentServicesListener and calls their handler methods by
 * reflection when an operation notification arrives. init builds the listener list once. It takes
 * the singleton beans from the application context, then adds the classes found by scanning the
 * configured packages, which the bean factory instantiates. setApplicationContext must have run
 * before init, since init reads the context. notifyListeners walks every public method of every
 * listener, and notifyAnnotatedMethod invokes those that carry the requested handler annotation
 * and whose repository id patterns match. Arguments are resolved from a params map through the
 * annotation-to-key table, so callers must fill the map under those keys.
 */
package com.galdalor.portal.contentservices.repository.notification;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.listener.annotation.AfterCheckInHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeCheckInHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeMoveObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeUpdatePropertiesObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ContentStreamParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ObjectIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ObjectPropertiesParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ParentFolderIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryObjectParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.SourceFolderIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.TargetFolderIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.TypeDefinitionParam;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.commons.collections.MapUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * This class is responsible for loading listener objects and calling methods on them
 * when a method with a certain annotation is executed on the CmisService.
 * Listeners can be defined as spring beans or simply POJOs with the {@link com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener}
 * annotation. When init() is called the factory will create listener
 * beans using the bean factory and add them to the listeners list.
 *
 * When a cmis service method is executed with a particular annotation
 * the notifyListeners() method can be invoked on this class to notify the listeners.
 *
 */
public class ListenerManager implements ApplicationContextAware{

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ListenerManager.class);

    /**
     * init replaces this with a synchronized list; until init runs it is empty, so notifications
     * sent earlier reach no listener.
     */
    private List<Object> listeners = new ArrayList<>();
    private ApplicationContext ctx;
    /**
     * Base package names given to the classpath scanner in init; an empty list means only the
     * singleton beans become listeners.
     */
    private final List<String> packagesToScan;


    /**
     * Maps each parameter annotation to the params key whose value is passed for a parameter
     * carrying it. RepositoryIdParam is absent because its value comes from the repositoryId
     * argument instead. For example, an ObjectIdParam parameter receives params.get("objectId"),
     * or null if the caller did not supply that key.
     */
    private static final Map<Class, String> parameterKeys = new HashMap<Class, String>()
    {{
        put(RepositoryObjectParam.class, "objectData");
        put(SourceFolderIdParam.class, "sourceFolderId");
        put(TargetFolderIdParam.class, "targetFolderId");
        put(ObjectPropertiesParam.class, "properties");
        put(ContentStreamParam.class, "contentStream");
        put(TypeDefinitionParam.class, "typeDefinition");
        put(ParentFolderIdParam.class, "parentFolderId");
        put(ObjectIdParam.class, "objectId");
    }};

    /**
     * Only stores the package list; no scanning happens until init.
     */
    public ListenerManager(List<String> packagesToScan) {
        this.packagesToScan = packagesToScan;
    }

    /**
     * Must run after setApplicationContext, because ctx is dereferenced first. Calling it again
     * rebuilds the list from scratch and creates new instances of the scanned classes.
     */
    public void init() {
        AutowireCapableBeanFactory beanFactory = ctx.getAutowireCapableBeanFactory();
        listeners = Collections.synchronizedList(new ArrayList<>());

        // First get all singleton spring beans
        listeners.addAll(ctx.getBeansWithAnnotation(ContentServicesListener.class).values());
        // getUserClass unwraps CGLIB subclasses, so a proxied singleton is recorded under the
        // class the scanner will report; a proxy of Foo is stored as Foo.
        Set<Class<?>> beanClasses = new HashSet<>();
        for (Object bean : listeners) {
            beanClasses.add(ClassUtils.getUserClass(bean));
        }

        // Then all non-singleton spring beans (POJOs) annotated with ContentServicesListener annotation
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        // With default filters off, only classes carrying ContentServicesListener are candidates.
        // A class that is also a Spring singleton bean will be picked up again here, so it is
        // skipped below to keep its handlers from running twice.
        scanner.addIncludeFilter(new AnnotationTypeFilter(ContentServicesListener.class));

        Set<BeanDefinition> beanDefinitions = new HashSet<>();
        for(String packageName : packagesToScan) {
            beanDefinitions.addAll(scanner.findCandidateComponents(packageName));
        }

        for (BeanDefinition beanDefinition : beanDefinitions) {
            try {
                // A class the scanner saw but that cannot be loaded is logged and skipped, so the
                // remaining listeners still load.
                Class<?> beanClass = Class.forName(beanDefinition.getBeanClassName());
                if (!beanClasses.contains(beanClass)) {
                    // createBean builds a fresh instance and autowires it, so scanned listeners
                    // get injected dependencies even though they are not registered beans.
                    listeners.add(beanFactory.createBean(beanClass));
                }
            } catch (ClassNotFoundException ex) {
                LOGGER.error(LogEvents.ERROR.CLASS_IS_NOT_IN_CLASSPATH_ERROR, beanDefinition.getBeanClassName());
            }
        }
    }

    protected Object[] getParameters(final String repositoryId, final Method method, final Map<String, Object> params) {
        if (MapUtils.isEmpty(params)) {
            return null;
        }


        List<Object> parameters = new LinkedList<>();

        for (Annotation[] paramAnnotations : method.getParameterAnnotations()) {
            for (Annotation annotation : paramAnnotations) {

                Class<?> annotationType = annotation.annotationType();

                if (RepositoryIdParam.class.equals(annotationType)) {
                    parameters.add(repositoryId);

                } else {

                    // Annotations outside the table, such as unrelated annotations on a parameter,
                    // add no entry.
                    String key = parameterKeys.get(annotationType);

                    if (key != null) {
                        parameters.add(params.get(key));
                    }
                }
            }
        }

        return parameters.toArray();
    }

    /**
     * Get regex patterns array from annotation
     *
     * @param annotatedObject the handler annotation
     * @return the compiled repository id patterns, or null for an unknown annotation
     */
    final Pattern[] getRepositoryIdsFromAnnotation(final Annotation annotatedObject) {
        // Stays null when the annotation is none of the handler types checked below. The caller
        // iterates the result, so only these fourteen types may be passed to notifyListeners.
        Pattern[] annotatedRepositoryIds = null;

        // The branches differ only in the cast needed to reach repositoryId(), because annotation
        // types cannot share a supertype that declares it.
        if (annotatedObject instanceof BeforeCreateObjectHandler) {
            final BeforeCreateObjectHandler annotation = (BeforeCreateObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof BeforeUpdateContentStreamObjectHandler) {
            final BeforeUpdateContentStreamObjectHandler annotation = (BeforeUpdateContentStreamObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof BeforeUpdatePropertiesObjectHandler) {
            final BeforeUpdatePropertiesObjectHandler annotation = (BeforeUpdatePropertiesObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof BeforeDeleteObjectHandler) {
            final BeforeDeleteObjectHandler annotation = (BeforeDeleteObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof BeforeMoveObjectHandler) {
            final BeforeMoveObjectHandler annotation = (BeforeMoveObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof BeforeCheckInHandler) {
            final BeforeCheckInHandler annotation = (BeforeCheckInHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof AfterCreateObjectHandler) {
            final AfterCreateObjectHandler annotation = (AfterCreateObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof AfterUpdateContentStreamObjectHandler) {
            final AfterUpdateContentStreamObjectHandler annotation = (AfterUpdateContentStreamObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof AfterUpdatePropertiesObjectHandler) {
            final AfterUpdatePropertiesObjectHandler annotation = (AfterUpdatePropertiesObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof AfterDeleteObjectHandler) {
            final AfterDeleteObjectHandler annotation = (AfterDeleteObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof AfterMoveObjectHandler) {
            final AfterMoveObjectHandler annotation = (AfterMoveObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof AfterCheckInHandler) {
            final AfterCheckInHandler annotation = (AfterCheckInHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof BeforeUpdateObjectHandler) {
            final BeforeUpdateObjectHandler annotation = (BeforeUpdateObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());

        } else if (annotatedObject instanceof AfterUpdateObjectHandler) {
            final AfterUpdateObjectHandler annotation = (AfterUpdateObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        }

        return annotatedRepositoryIds;
    }

    /**
     * Each call compiles afresh. An invalid expression in an annotation throws
     * PatternSyntaxException out of the notification, and an empty repositoryId array yields no
     * patterns, so that handler never runs.
     */
    private Pattern[] compilePatterns(final String[] patterns) {
        final Pattern[] compiledPatterns = new Pattern[patterns.length];

        for (int i = 0; i < patterns.length; i++) {
            compiledPatterns[i] = Pattern.compile(patterns[i]);
        }

        return compiledPatterns;
    }

    /**
     * This method will notify all listeners that are annotated
     * with types defined as methodAnnotationClass.
     *
     * @param repositoryId the repository the operation runs on
     * @param params the values handed to the listener methods
     * @param methodAnnotationClass the handler annotation to look for
     */
    void notifyListeners(final String repositoryId, final Map<String, Object> params, Class methodAnnotationClass) throws CmisBaseException {
        // Listeners are visited in list order, singleton beans first and then scanned classes. A
        // CmisBaseException from an earlier listener therefore prevents later ones from running.
        for (Object listener : listeners) {
            Class listenerClass = listener.getClass();
            // getMethods returns only public methods, inherited ones included, so a handler method
            // must be public to be found.
            for (Method method : listenerClass.getMethods()) {
                notifyAnnotatedMethod(repositoryId, params, methodAnnotationClass, listener, method);
            }
        }
    }

    /**
     * Invokes one method at most once per call. Matching uses Matcher.matches, so a pattern must
     * cover the whole id: "repo.*" matches "repo1" but "repo" does not. The loop stops at the
     * first matching pattern, so overlapping patterns such as "repo1" and "repo.*" still give a
     * single call.
     */
    void notifyAnnotatedMethod(final String repositoryId, final Map<String, Object> params,
                               final Class methodAnnotationClass, final Object listener, final Method method) throws CmisBaseException {
        // if method contains methodAnnotationClass, notify the listener
        if (method.getAnnotation(methodAnnotationClass) != null) {

            // Turn repository ID annotation value into array of regex patterns
            final Pattern[] annotationRepositoryIds = getRepositoryIdsFromAnnotation(method.getAnnotation(methodAnnotationClass));


            for (Pattern annotationRepositoryId : annotationRepositoryIds) {
                Matcher matcher = annotationRepositoryId.matcher(repositoryId);

                // If repository id matches an annotation pattern,
                // invoke the method once
                if (matcher.matches()) {

                    // Arguments are built only after a match, so handlers for other repositories
                    // cost no map lookups.
                    Object[] parameters = getParameters(repositoryId, method, params);
                    try {
                        LOGGER.debug("Notifying listener: [{}].", listener.getClass());
                        method.invoke(listener, parameters);
                    } catch (IllegalAccessException e) {
                        LOGGER.error(LogEvents.ERROR.LISTENER_NOTIFICATION_ERROR, listener.getClass(), e);
                    } catch (InvocationTargetException e) {

                        // Rethrow CMIS exceptions raised by the listener
                        if (e.getTargetException() instanceof CmisBaseException) {
                            // Unwrapping and rethrowing lets a handler reject the operation with a
                            // CMIS error. The exception skips the remaining listeners and reaches
                            // the caller of notifyListeners unchanged.
                            throw (CmisBaseException) e.getTargetException();
                        }

                        // Any other handler failure is logged and swallowed, so the notification
                        // continues with the next method.
                        LOGGER.error(LogEvents.ERROR.LISTENER_METHOD_INVOCATION_ERROR, method.getName(), e.getMessage());
                        LOGGER.debug("Stack trace for: ", e);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Spring calls this for ApplicationContextAware beans it manages before their init callbacks;
     * when the manager is built by hand, this must be called before init.
     */
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.ctx = applicationContext;
    }
}
