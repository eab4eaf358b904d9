package net.brarara.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How a bean maps to an XML element: attributes paired by index with getters (read back through
 * the constructor taking them as Strings in that order), child elements with a setter and a getter.
 */
public class GenSaxDescriptor {

    final String element;
    final String[] attrNames;
    final Method[] getters;
    final Constructor<?> constructor;
    final List<String> childElements = new ArrayList<String>();
    final List<Method> childSetters = new ArrayList<Method>();
    final List<Method> childGetters = new ArrayList<Method>();
    private final Class<?> beanClass;

    public GenSaxDescriptor(String element, Class<?> beanClass, String[] attrNames, String[] getterNames) throws NoSuchMethodException {
        this.element = element;
        this.beanClass = beanClass;
        this.attrNames = attrNames;
        this.getters = new Method[getterNames.length];
        for (int i = 0; i < getterNames.length; i++) {
            getters[i] = beanClass.getMethod(getterNames[i]);
        }
        Class<?>[] types = new Class<?>[attrNames.length];
        Arrays.fill(types, String.class);
        this.constructor = beanClass.getConstructor(types);
    }

    public GenSaxDescriptor addElement(String childElement, String setterName, String getterName) throws NoSuchMethodException {
        childElements.add(childElement);
        childSetters.add(beanClass.getMethod(setterName, String.class));
        childGetters.add(beanClass.getMethod(getterName));
        return this;
    }
}
