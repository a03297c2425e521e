package com.galdalor.portal.foundation.commons.registry;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Abstract implementation of {@link Registry} fetching the elements defined as Spring beans.
 * <p/>
 * The registry elements are stored in context (WebApplicationContext) scope and will be initialized in Spring
 * lifecycle, when all the beans are available in the context. The elements will be deleted when the context is closed
 * that is when Spring stops.
 *
 *
 * @param <K> The key of the transformer element
 * @param <V> The type of elements which will be added to this registry
 */
public abstract class AbstractSpringBeanRegistry<K, V extends RegistryElement<K>> implements
        ApplicationListener<ApplicationContextEvent>, ApplicationContextAware, Registry<K, V> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractSpringBeanRegistry.class);

    private Map<K, V> registeredElements = new HashMap();

    private ApplicationContext owningContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.owningContext = applicationContext;
    }

    /**
     * @see org.springframework.context.event.ApplicationContextEvent
     *  <br/>{@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        // Each refresh adds on top of the current map without clearing it first, so a re-refreshed
        // context keeps entries from earlier beans unless they are overwritten by the same key.
        if (event instanceof ContextRefreshedEvent) {
            ApplicationContext applicationContext = event.getApplicationContext();
            Class valueClass = getValueClass();
            // getBeansOfType also returns beans of subclasses of the value class, so every
            // assignable bean is registered.
            Collection<V> beansOfValueClass = applicationContext.getBeansOfType(valueClass).values();
            storeBeansInMap(applicationContext.getDisplayName(), valueClass, beansOfValueClass);
        } else if (event instanceof ContextClosedEvent
                && (owningContext == null || event.getApplicationContext() == owningContext)) {
            // Closing the owning context empties the map, so lookups after shutdown return null.
            deregisterElements();
        }
    }

    /**
     * Register a group of elements which will init the registry.
     *
     * @param elements Beans objects initially loaded in the registry
     */
    public void registerElements(Collection<V> elements) {
        for (V element : elements) {
            registerElement(element);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerElement(V element) {
        // One element is stored once per key; when two elements share a key, the one registered
        // later replaces the earlier one.
        for (K key : element.getKeys()) {
            registeredElements.put(key, element);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V getRegisteredElement(K key) {
        return registeredElements.get(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deregisterElements() {
        registeredElements.clear();
    }

    @SuppressWarnings("unchecked")
    private Class getValueClass() {
        // This only works when the concrete class extends this one directly with concrete type
        // arguments; otherwise the cast to ParameterizedType fails or index 1 is a type variable.
        Type superType = getClass().getGenericSuperclass();
        Type valueType = ((ParameterizedType) superType).getActualTypeArguments()[1];
        // A generic value type such as Foo<Bar> is reduced to its raw class Foo, because bean
        // lookup needs a Class.
        while (valueType instanceof ParameterizedType) {
            valueType = ((ParameterizedType) valueType).getRawType();
        }
        return (Class) valueType;
    }

    private void storeBeansInMap(String contextName, Class classOfValues, Collection<V> elements) {
        if (elements.isEmpty()) {
            // Finding no beans is logged at info level, not as an error; the registry simply stays
            // empty.
            LOGGER.info("No beans of type {} found in the application context: {}", classOfValues.getSimpleName(),
                    contextName);
        } else {
            registerElements(elements);
            LOGGER.info("{} {} beans loaded from the application context: {}", elements.size(),
                    classOfValues.getSimpleName(), contextName);
        }
    }
}
