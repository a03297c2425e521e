package com.galdalor.portal.foundation.domain.conceptual;

/**
 * A Visitable will visit an element with a visitor.
 *
 */
public interface Visitable {

  /**
   * Visit an element, providing a visitor that can 'visit' visitable items.
   *
   * @param pVisitor the visitor that can visit/walk the element.
   */
  void visit(final Visitor pVisitor);

}
