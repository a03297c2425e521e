/*
 * Collects listener objects and dispatches repository events to their methods by reflection. The
 * listeners are context beans annotated with ContentServicesListener, plus instances of annotated
 * classes found by a classpath scan of the configured packages. notifyListeners walks every public
 * method of every listener. It keeps the methods carrying the requested handler annotation whose
 * repositoryId patterns fully match the repository id, and fills their annotated parameters from
 * the params map. setApplicationContext must run before init, because init reads the context. A
 * CmisBaseException thrown by a listener reaches the caller and stops further notification, while
 * other invocation failures are only logged.
 */
package com.galdalor.portal.contentservices.repository.notification;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisBaseException;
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

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * I manage listeners of events on repositories.
 */
public class ListenerManager implements ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerManager.class);
    /**
     * This starts as a plain list. init replaces it with a synchronized one, and setListeners can
     * swap it at any time.
     */
    private List<Object> listeners = new ArrayList<>();
    /**
     * Set by setApplicationContext. init dereferences it without a check.
     */
    private ApplicationContext ctx;

    /**
     * Only read by init. Nothing is scanned at construction.
     */
    private final List<String> packagesToScan;


    /**
     * Parameter keys.
     */
    private static final Map<Class, String> parameterKeys = initializeParameterKeys();

    /**
     * Maps each parameter annotation to the params key its argument is read from. For example, a
     * parameter marked ObjectIdParam receives params.get("objectId"). RepositoryIdParam has no
     * entry, because getParameters fills it from the repositoryId argument instead.
     */
    private static Map<Class, String> initializeParameterKeys() {
        Map<Class, String> keys = new HashMap<>();

        keys.put(RepositoryObjectParam.class, "objectData");
        keys.put(SourceFolderIdParam.class, "sourceFolderId");
        keys.put(TargetFolderIdParam.class, "targetFolderId");
        keys.put(ObjectPropertiesParam.class, "properties");
        keys.put(ContentStreamParam.class, "contentStream");
        keys.put(TypeDefinitionParam.class, "typeDefinition");
        keys.put(ParentFolderIdParam.class, "parentFolderId");
        keys.put(ObjectIdParam.class, "objectId");

        return keys;
    }

    /**
     * I am a main constructor for listener manager.
     * @param packagesToScan - packages that will be scanned
     */
    public ListenerManager(List<String> packagesToScan) {
        this.packagesToScan = packagesToScan;
    }

    /**
     * Initialize listeners.
     */
    public void init() {

        // Calling init again, or after setListeners, discards the current list and rebuilds it
        // from the context and the scan.
        AutowireCapableBeanFactory beanFactory = ctx.getAutowireCapableBeanFactory();
        listeners = Collections.synchronizedList(new ArrayList<>());
        // Context beans are added first, so they are notified before scanned instances.
        listeners.addAll(ctx.getBeansWithAnnotation(ContentServicesListener.class).values());

        // Passing false turns off the default component filters, so only the annotation filter
        // below selects classes.
        ClassPathScanningCandidateComponentProvider scanner =
                new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(ContentServicesListener.class));

        // The set removes definitions that several overlapping packages return. A class that is
        // also a context bean is skipped below.
        Set<BeanDefinition> beanDefinitions = new HashSet<>();
        for (String packageName : packagesToScan) {
            beanDefinitions.addAll(scanner.findCandidateComponents(packageName));
        }

        for (BeanDefinition beanDefinition : beanDefinitions) {
            try {
                // Each scanned class that is not a context bean gets a fresh, autowired instance
                // that the context itself does not manage.
                Class<?> listenerClass = Class.forName(beanDefinition.getBeanClassName());
                // Spring matches beans assignable to the type, so a scanned class is also skipped
                // when some subclass of it is a bean.
                if (ctx.getBeanNamesForType(listenerClass).length > 0) {
                    continue;
                }
                listeners.add(beanFactory.createBean(listenerClass));
            } catch (ClassNotFoundException ex) {
                // An unloadable class is logged and scanning moves on to the next definition.
                LOGGER.error("Class: [{}] is not in classpath.",
                        beanDefinition.getBeanClassName(), ex);
            }
        }
    }

    /**
     * Null or empty params give null, even when the method declares parameters such as
     * RepositoryIdParam.
     */
    protected Object[] getParameters(String repositoryId, Method method, Map<String, Object> params) {
        if (MapUtils.isEmpty(params)) {
            return null;
        }

        // Arguments are collected in declaration order, one per recognized annotation. The array
        // therefore lines up with the method signature only when each parameter carries exactly
        // one recognized annotation.
        List<Object> parameters = new LinkedList<>();

        for (Annotation[] paramAnnotations : method.getParameterAnnotations()) {
            for (Annotation annotation : paramAnnotations) {
                Class<?> annotationType = annotation.annotationType();
                if (RepositoryIdParam.class.equals(annotationType)) {
                    parameters.add(repositoryId);
                } else {
                    String key = parameterKeys.get(annotationType);
                    if (key != null) {
                        // A key missing from params yields a null argument. For example, with
                        // repositoryId "repo1" and params {objectId: "42"}, a method taking
                        // (@RepositoryIdParam, @ObjectIdParam) gets ["repo1", "42"].
                        parameters.add(params.get(key));
                    }
                }
            }
        }

        return parameters.toArray();
    }

    /**
     * Returns the compiled repositoryId() patterns of whichever of the fourteen handler
     * annotations it is given, or null for any other annotation. notifyAnnotatedMethod loops over
     * the result directly, so the annotation class passed to notifyListeners must be one of these
     * fourteen.
     */
    final Pattern[] getRepositoryIdsFromAnnotation(Annotation annotatedObject) {
        Pattern[] annotatedRepositoryIds = null;

        if (annotatedObject instanceof BeforeCreateObjectHandler) {
            BeforeCreateObjectHandler annotation = (BeforeCreateObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof BeforeUpdateContentStreamObjectHandler) {
            BeforeUpdateContentStreamObjectHandler annotation =
                    (BeforeUpdateContentStreamObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof BeforeUpdateObjectHandler) {
            BeforeUpdateObjectHandler annotation = (BeforeUpdateObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof BeforeUpdatePropertiesObjectHandler) {
            BeforeUpdatePropertiesObjectHandler annotation =
                    (BeforeUpdatePropertiesObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof BeforeDeleteObjectHandler) {
            BeforeDeleteObjectHandler annotation = (BeforeDeleteObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof BeforeMoveObjectHandler) {
            BeforeMoveObjectHandler annotation = (BeforeMoveObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof BeforeCheckInHandler) {
            BeforeCheckInHandler annotation = (BeforeCheckInHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof AfterCreateObjectHandler) {
            AfterCreateObjectHandler annotation = (AfterCreateObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof AfterUpdateObjectHandler) {
            AfterUpdateObjectHandler annotation = (AfterUpdateObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof AfterUpdateContentStreamObjectHandler) {
            AfterUpdateContentStreamObjectHandler annotation =
                    (AfterUpdateContentStreamObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof AfterUpdatePropertiesObjectHandler) {
            AfterUpdatePropertiesObjectHandler annotation =
                    (AfterUpdatePropertiesObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof AfterDeleteObjectHandler) {
            AfterDeleteObjectHandler annotation = (AfterDeleteObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof AfterMoveObjectHandler) {
            AfterMoveObjectHandler annotation = (AfterMoveObjectHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        } else if (annotatedObject instanceof AfterCheckInHandler) {
            AfterCheckInHandler annotation = (AfterCheckInHandler) annotatedObject;
            annotatedRepositoryIds = compilePatterns(annotation.repositoryId());
        }

        return annotatedRepositoryIds;
    }

    /**
     * Patterns are compiled anew on each call, and an invalid expression throws
     * PatternSyntaxException from Pattern.compile. An empty array gives an empty result, so the
     * annotated method is never invoked.
     */
    private Pattern[] compilePatterns(final String[] patterns) {
        Pattern[] compiledPatterns = new Pattern[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            compiledPatterns[i] = Pattern.compile(patterns[i]);
        }
        return compiledPatterns;
    }

    /**
     * I should be used for notifying listeners.
     * @param repositoryId - id of processed repository
     * @param params - params that will be send to event
     * @param methodAnnotationClass - which type of events we should notify
     */
    void notifyListeners(String repositoryId, Map<String, Object> params,
                         Class methodAnnotationClass) {
        for (Object listener : listeners) {
            // getMethods returns only public methods, including inherited ones, so non-public
            // handler methods are never seen.
            for (Method method : listener.getClass().getMethods()) {
                notifyAnnotatedMethod(repositoryId, params, methodAnnotationClass, listener, method);
            }
        }
    }

    private void notifyAnnotatedMethod(final String repositoryId,
                                       final Map<String, Object> params,
                                       final Class methodAnnotationClass,
                                       final Object listener,
                                       final Method method) {
        // Methods without the requested event annotation are ignored.
        if (method.getAnnotation(methodAnnotationClass) == null) {
            return;
        }

        // invoke the method at most once, on the first repository id pattern that matches
        for (Pattern annotationRepositoryId : getRepositoryIdsFromAnnotation(
                method.getAnnotation(methodAnnotationClass))) {
            Matcher matcher = annotationRepositoryId.matcher(repositoryId);
            // matches() demands that the whole id match. The pattern "repo" rejects "repo1", while
            // "repo.*" accepts it.
            if (!matcher.matches()) {
                continue;
            }

            // Arguments are built only after a pattern matches, so non-matching methods cost no
            // parameter lookup.
            Object[] parameters = getParameters(repositoryId, method, params);

            try {
                LOGGER.debug("Notifying listener: [{}].", listener.getClass());
                method.invoke(listener, parameters);
            } catch (IllegalAccessException e) {
                LOGGER.error("Error while notifying the listener: [{}]", listener.getClass(), e);
            } catch (InvocationTargetException e) {
                // A CmisBaseException thrown by the listener is unwrapped and rethrown. This
                // aborts the remaining methods and listeners and hands the CMIS error to the
                // caller.
                if (e.getTargetException() instanceof CmisBaseException) {
                    throw (CmisBaseException) e.getTargetException();
                } else {
                    // Any other listener exception is logged, and notification goes on with the
                    // next method.
                    LOGGER.error("Method: [{}] invocation error.", method.getName(), e);
                    LOGGER.debug("Stack trace for: ", e);
                }
            }
            return;
        }
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) {
        this.ctx = applicationContext;
    }

    /**
     * Replaces the listener list wholesale. A later init call overwrites it again.
     */
    public void setListeners(final List<Object> listeners) {
        this.listeners = listeners;
    }
}
