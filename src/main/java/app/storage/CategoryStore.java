/*
 * Reads a form by id through AccidentDbHelper, and on load publishes it in static fields that
 * other classes read directly. The question and option getters copy a group's or a question's
 * collection into a new list. Loading with an unknown id changes nothing.
 */
package app.storage;

import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.CategoryGroup;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * The form being filled in, loaded from the database: the form itself (currentCategory, also
 * reached as instance) and its category groups (one list, reached as categories and
 * categoryGroups).
 */
public class CategoryStore {

    public static AccidentAssessmentForm currentCategory;
    public static AccidentAssessmentForm instance;
    public static final List<CategoryGroup> categories = new ArrayList<>();
    /**
     * Refers to the same list object as categories, so a change made through either name shows
     * through both.
     */
    public static final List<CategoryGroup> categoryGroups = categories;

    /**
     * Stays 0 with the no-argument constructor, so getCategories on such a store looks up id 0.
     */
    private int formId;

    public CategoryStore() {
    }

    public CategoryStore(int formId) {
        this.formId = formId;
    }

    /**
     * Makes the form the current one. Returns null, leaving the current form as it was, when no
     * form has this id.
     */
    public AccidentAssessmentForm load() {
        AccidentAssessmentForm form = getCategories();
        if (form != null) {
            currentCategory = instance = form;
            // The list is cleared and refilled in place rather than replaced, because both final
            // names point at this one list.
            categories.clear();
            categories.addAll(form.getCategoryGroupCollection());
        }
        return form;
    }

    public AccidentAssessmentForm getCategories() {
        return AppDatabase.getInstance().getAccidentDbHelper().findFormById(formId);
    }

    /**
     * The new ArrayList copies only the references. Adding or removing items leaves the group's
     * collection alone, but the Question objects themselves are shared.
     */
    public ArrayList<Question> getQuestions(CategoryGroup group) {
        return new ArrayList<>(group.getQuestionCollection());
    }

    public ArrayList<Option> getOptions(Question question) {
        return new ArrayList<>(question.getMformOption());
    }
}
